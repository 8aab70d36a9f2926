/*
 * Overwrites idsKey with the given ids as a JSON array string, using the Gson instance held by
 * AppPreferences; an empty set stores an empty array.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

    suspend fun clearWatchProgressIdsEdit(
        preferences: MutablePreferences,
        appPreferences: AppPreferences,
        idsKey: Preferences.Key<String>,
        ids: Set<String>
    ) {
        preferences[idsKey] = appPreferences.gson.toJson(ids.toList())
    }
