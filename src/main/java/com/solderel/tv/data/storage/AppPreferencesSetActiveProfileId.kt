package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Set the active profile ID. */
suspend fun MutablePreferences.setActiveProfileId(id: String) {
    // Replaces any profile ID already stored under this key in the same edit.
    this[AppPreferences.KEY_ACTIVE_PROFILE] = id
}
