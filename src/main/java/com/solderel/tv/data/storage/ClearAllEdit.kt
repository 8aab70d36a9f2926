/*
 * DataStore edit step that removes every stored preference key in one call.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

    suspend fun clearAllEdit(preferences: MutablePreferences) { preferences.clear() }
