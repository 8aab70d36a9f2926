/*
 * Writes the dark-mode flag into the mutable preferences it extends.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Set dark mode. */
suspend fun MutablePreferences.setDarkMode(dark: Boolean) {
    this[AppPreferences.KEY_DARK_MODE] = dark
}
