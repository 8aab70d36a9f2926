package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Store the favorites as a JSON list under the given key. */
suspend fun MutablePreferences.setFavorites(
    key: androidx.datastore.preferences.core.Preferences.Key<String>,
    appPreferences: AppPreferences,
    ids: Set<String>
) {
    // Stored as a JSON array in the set's iteration order: {"a","b"} becomes ["a","b"].
    this[key] = appPreferences.gson.toJson(ids.toList())
}
