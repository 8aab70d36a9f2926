package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persists the joined per-item lock list in MutablePreferences.
 */
internal fun MutablePreferences.persistPerLocked(joined: String) {
    // Uses pc_per_locks, a key separate from pc_locks_global, and replaces the whole value.
    this[ParentalControl.pKey("pc_per_locks")] = joined
}
