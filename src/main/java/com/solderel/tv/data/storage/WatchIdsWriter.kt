package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Gson-serialise an id set into the given DataStore preferences key.
 */
internal fun AppPreferences.writeWatchIds(
    prefs: MutablePreferences,
    idsKey: Preferences.Key<String>,
    ids: Set<String>,
) {
    // Stored as a JSON array in the set's iteration order.
    prefs[idsKey] = gson.toJson(ids.toList())
}
