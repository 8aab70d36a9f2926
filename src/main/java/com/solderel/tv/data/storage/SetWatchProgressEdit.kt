/*
 * Serializes watch progress with the receiver's Gson instance and stores the JSON under the
 * caller's key in a preferences edit.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun AppPreferences.setWatchProgressEdit(
    prefs: MutablePreferences,
    key: Preferences.Key<String>,
    progress: WatchProgress
) {
    prefs[key] = gson.toJson(progress)
}
