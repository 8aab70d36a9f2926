package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Writes the active playlist index into the given key.
 */
internal fun MutablePreferences.writeActivePlaylistIndex(
    key: Preferences.Key<Int>,
    idx: Int,
) {
    // No range check here; the value is stored exactly as passed.
    this[key] = idx
}
