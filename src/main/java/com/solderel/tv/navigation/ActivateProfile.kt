/*
 * Applies a chosen profile: it stores the profile as the active one, sets its language and stored
 * dark-mode flag, reports the theme to the caller, then navigates Home.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.I18n

public suspend fun activateProfile(
  prefs: AppPreferences,
  profile: TvProfile,
  onThemeChange: (Boolean) -> Unit,
  onShowRemote: (NavState) -> Unit,
) {
    prefs.setActiveProfileId(profile.id)
    I18n.setLanguage(profile.language)
    prefs.setDarkMode(profile.isDark)
    onThemeChange(profile.isDark)
    onShowRemote(NavState.Home())
}
