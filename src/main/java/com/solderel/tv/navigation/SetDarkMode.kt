/*
 * Suspending wrapper that passes the dark-mode choice to setDarkModeWithProfile on AppPreferences.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

suspend fun setDarkMode(prefs: AppPreferences, isDark: Boolean) {
    prefs.setDarkModeWithProfile(isDark)
}
