/*
 * DataStore edit step that removes just the KEY_PLAYLIST entry, leaving the other keys untouched.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

    suspend fun clearPlaylistEdit(preferences: MutablePreferences) {
        preferences.remove(AppPreferences.KEY_PLAYLIST)
    }
