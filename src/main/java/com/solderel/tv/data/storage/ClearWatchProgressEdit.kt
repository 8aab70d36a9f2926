/*
 * DataStore edit step that removes whatever string key the caller passes, so this one helper can
 * clear any string-valued entry.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

    suspend fun clearWatchProgressEdit(
        preferences: MutablePreferences,
        key: Preferences.Key<String>
    ) {
        preferences.remove(key)
    }
