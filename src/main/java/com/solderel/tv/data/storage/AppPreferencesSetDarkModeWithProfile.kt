/*
 * Writes the same key as setDarkMode, so both change one stored flag.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Set dark mode. */
suspend fun MutablePreferences.setDarkModeWithProfile(dark: Boolean) {
    this[AppPreferences.KEY_DARK_MODE] = dark
}
