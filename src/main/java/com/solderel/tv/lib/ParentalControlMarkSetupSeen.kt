package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Marks initial setup as seen in MutablePreferences.
 */
internal fun MutablePreferences.markSetupSeen() {
    // Only ever set to true, and none of these helpers clear it.
    this[ParentalControl.pBoolKey("setup_seen")] = true
}
