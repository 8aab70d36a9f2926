/*
 * Returns an edit block that stores mode under KEY_PROFILES_MODE, replacing any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProfilesModeEdit(mode: String): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_PROFILES_MODE] = mode }
