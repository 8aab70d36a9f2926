package com.solderel.tv.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences store that AppPreferences, ProfileStorage, ParentalControl and TeamLogoStore share. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "kenan_prefs")
