/*
 * Maps each preferences snapshot to the dark mode flag, which is true while the key is unset.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.darkModeFlow(): Flow<Boolean> = map { it[AppPreferences.KEY_DARK_MODE] ?: true }
