package com.solderel.tv.navigation

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.I18n

public suspend fun restoreProfile(
  prefs: AppPreferences,
  savedProfile: TvProfile,
  onThemeChange: (Boolean) -> Unit,
  edit: NavState.ProfileEdit,
  currentScreen: MutableState<NavState>,
) {
    prefs.setActiveProfileId(savedProfile.id)
    I18n.setLanguage(savedProfile.language)
    prefs.setDarkMode(savedProfile.isDark)
    onThemeChange(savedProfile.isDark)
    // The combined check must come first, since fromProfileAsk alone would also match and never
    // enable profiles mode.
    if (edit.fromProfileAsk && edit.fromSettings) {
        prefs.setProfilesMode("enabled")
        currentScreen.value = NavState.Home()
    } else if (edit.fromProfileAsk) {
        currentScreen.value = NavState.Loading(false)
    } else if (edit.returnToSelect) {
        currentScreen.value = NavState.ProfileSelect()
    } else {
        // No flag set: return to Settings.
        currentScreen.value = NavState.Settings
    }
}
