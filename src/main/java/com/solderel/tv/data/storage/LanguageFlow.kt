/*
 * Maps each preferences snapshot to the stored language, or null when none is set.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.languageFlow(): Flow<String?> = map { it[AppPreferences.KEY_LANGUAGE] }
