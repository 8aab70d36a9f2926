package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Marks the parental-control unlock PIN session as valid.
 */
internal fun MutablePreferences.markPinSessionValid() {
    // Stores ParentalControl.sessionTs unchanged, and clearPinSession removes this same session_ts
    // key.
    this[ParentalControl.pLongKey("session_ts")] = ParentalControl.sessionTs
}
