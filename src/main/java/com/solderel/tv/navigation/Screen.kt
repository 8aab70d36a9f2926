package com.solderel.tv.navigation

/**
 * Navigation Screen Routes
 * Usage:
 * - Screen.Splash.route → "splash"
 * - Screen.Settings.route → "settings"
 */
sealed class Screen(val route: String) {
    // === ONBOARDING ===
    object Splash : Screen("splash")
    object LanguageSelection : Screen("language_selection")
    object QROnboarding : Screen("qr_onboarding")
    
    // === MAIN APP ===
    object Home : Screen("home")
    /**
     * Each route string must stay unique, or two screens would share one route.
     */
    object LiveTV : Screen("live_tv")
    object TVGuide : Screen("tv_guide")
    /**
     * Unlike NavState.Movies and NavState.Series, these routes carry no fromAiChat flag.
     */
    object Movies : Screen("movies")
    object Series : Screen("series")
    
    // === SETTINGS & PAYWALL ===
    object Settings : Screen("settings")
    object Paywall : Screen("paywall")
}
