/*
 * Maps each preferences snapshot to the theme-asked flag, which is false while the key is unset.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.themeAskedFlow(): Flow<Boolean> = map { it[AppPreferences.KEY_THEME_ASKED] ?: false }
