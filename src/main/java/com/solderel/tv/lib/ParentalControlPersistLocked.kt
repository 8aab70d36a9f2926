package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persists the joined list of globally locked items in MutablePreferences.
 */
internal fun MutablePreferences.persistLocked(joined: String) {
    // Replaces the whole stored value, so the caller must pass the complete joined list.
    this[ParentalControl.pKey("pc_locks_global")] = joined
}
