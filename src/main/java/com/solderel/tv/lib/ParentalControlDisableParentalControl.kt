package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Disables parental control in MutablePreferences.
 */
internal fun MutablePreferences.disableParentalControl() {
    // Removing the key leaves the flag absent rather than stored as false.
    remove(ParentalControl.pBoolKey("enabled"))
}
