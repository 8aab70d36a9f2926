/*
 * DataStore edit step that sets the boolean KEY_APP_INSTALLED flag to true; repeat calls change
 * nothing.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

    suspend fun markAppInstalledEdit(preferences: MutablePreferences) {
        preferences[AppPreferences.KEY_APP_INSTALLED] = true
    }
