/*
 * Applies a saved profile the same way activateProfile does, then picks the next screen from the
 * flags that tell where the edit began.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.I18n

public suspend fun restoreProfile(
  prefs: AppPreferences,
  savedProfile: TvProfile,
  onThemeChange: (Boolean) -> Unit,
  edit: NavState.ProfileEdit,
  onShowRemote: (NavState) -> Unit,
) {
    prefs.setActiveProfileId(savedProfile.id)
    I18n.setLanguage(savedProfile.language)
    prefs.setDarkMode(savedProfile.isDark)
    onThemeChange(savedProfile.isDark)
    // This branch must come before the fromProfileAsk-only branch, which would also match. It
    // turns profiles mode on before going Home. For example, fromProfileAsk=true with
    // fromSettings=false goes to Loading(false).
    if (edit.fromProfileAsk && edit.fromSettings) {
        prefs.setProfilesMode("enabled")
        onShowRemote(NavState.Home())
    } else if (edit.fromProfileAsk) {
        onShowRemote(NavState.Loading(false))
    } else if (edit.returnToSelect) {
        onShowRemote(NavState.ProfileSelect())
    } else {
        // Reached only when none of the three flags is set.
        onShowRemote(NavState.Settings)
    }
}
