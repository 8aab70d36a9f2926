package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Store the hidden Live TV categories as JSON under the given key. */
suspend fun MutablePreferences.setHiddenLiveTvCategories(
    key: androidx.datastore.preferences.core.Preferences.Key<String>,
    appPreferences: AppPreferences,
    hidden: Set<String>
) {
    // Gson writes the set as a JSON array; an empty set stores "[]".
    this[key] = appPreferences.gson.toJson(hidden)
}
