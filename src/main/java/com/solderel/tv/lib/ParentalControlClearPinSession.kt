package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears the parental-control unlock PIN session.
 */
internal fun MutablePreferences.clearPinSession() {
    // Removes the key instead of writing zero, so no session timestamp remains stored.
    remove(ParentalControl.pLongKey("session_ts"))
}
