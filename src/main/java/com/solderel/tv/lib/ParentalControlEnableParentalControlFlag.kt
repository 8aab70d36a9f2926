package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Enables parental control in MutablePreferences.
 */
internal fun MutablePreferences.enableParentalControlFlag() {
    // True is written explicitly, while disabling removes this key rather than writing false.
    this[ParentalControl.pBoolKey("enabled")] = true
}
