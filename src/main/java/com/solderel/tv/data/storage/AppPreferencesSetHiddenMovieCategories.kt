package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Store the hidden Movies categories as JSON under the given key. */
suspend fun MutablePreferences.setHiddenMovieCategories(
    key: androidx.datastore.preferences.core.Preferences.Key<String>,
    appPreferences: AppPreferences,
    hidden: Set<String>
) {
    // Whichever entry the caller's key names is overwritten with the JSON array.
    this[key] = appPreferences.gson.toJson(hidden)
}
