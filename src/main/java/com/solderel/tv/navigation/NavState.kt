package com.solderel.tv.navigation

import com.solderel.tv.data.storage.TvProfile

/**
 * Navigation states for every screen of the app.
 */
sealed class NavState {

    // 1. Splash Screen
    object Splash : NavState()

    // 2. Loading State
    data class Loading(
        val forceRefresh: Boolean = false,
        val fromPlaylistManager: Boolean = false,
        val fromHome: Boolean = false
    ) : NavState()

    // 3. Language Selection
    object LanguageSelection : NavState()

    // 4. QR Onboarding
    object QROnboarding : NavState()

    // 5. Profile Select
    data class ProfileSelect(val fromOnboarding: Boolean = false) : NavState()

    // 6. Profile Ask
    data class ProfileAsk(val fromSettings: Boolean = false) : NavState()

    // 7. Profile Edit
    data class ProfileEdit(
        val isNew: Boolean = true,
        val profile: TvProfile? = null,
        val returnToSelect: Boolean = true,
        val fromProfileAsk: Boolean = false,
        val fromSettings: Boolean = false
    ) : NavState()

    // 8. Home, optionally opening the AI chat
    data class Home(
        val openAiChat: Boolean = false
    ) : NavState()

    // 9. Live TV
    object LiveTV : NavState()

    // 10. TV Guide
    object TVGuide : NavState()

    // 11. Movies
    data class Movies(val fromAiChat: Boolean = false) : NavState()

    // 12. Series
    data class Series(val fromAiChat: Boolean = false) : NavState()

    // 13. Settings
    object Settings : NavState()

    // 14. Paywall
    object Paywall : NavState()

    // 15. Playlist Manager with optional initial add/edit state
    data class PlaylistManager(
        val initialShowAdd: Boolean = false,
        val initialEditId: String? = null
    ) : NavState()

    // 16. Team Logo Settings
    object TeamLogoSettings : NavState()

    // 17. Manage Categories
    object ManageCategories : NavState()

    // 18. Parental Control
    object ParentalControl : NavState()

    // 19. Theme Selection
    object ThemeSelection : NavState()
}
