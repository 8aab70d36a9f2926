package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Store the active playlist indices as JSON under the given key. */
suspend fun MutablePreferences.setActivePlaylists(
    key: androidx.datastore.preferences.core.Preferences.Key<String>,
    appPreferences: AppPreferences,
    indices: List<Int>
) {
    // Gson keeps the list order and repeats, so [2, 0] is stored as "[2,0]" and an empty list as
    // "[]".
    this[key] = appPreferences.gson.toJson(indices)
}
