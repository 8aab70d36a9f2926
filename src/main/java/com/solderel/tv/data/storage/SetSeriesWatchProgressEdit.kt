/*
 * Serializes watch progress to JSON under the caller's key within a preferences edit, first
 * replacing its seriesId with the given one, which may be null.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun AppPreferences.setSeriesWatchProgressEdit(
    prefs: MutablePreferences,
    key: Preferences.Key<String>,
    progress: WatchProgress,
    seriesId: String?
) {
    prefs[key] = gson.toJson(progress.copy(seriesId = seriesId))
}
