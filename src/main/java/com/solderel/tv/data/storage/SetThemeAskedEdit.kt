/*
 * Records the theme-asked flag inside a preferences edit, replacing any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setThemeAskedEdit(prefs: MutablePreferences, v: Boolean) {
    prefs[AppPreferences.KEY_THEME_ASKED] = v
}
