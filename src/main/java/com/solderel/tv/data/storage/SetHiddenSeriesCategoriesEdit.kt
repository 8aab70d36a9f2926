/*
 * Returns a DataStore edit block that stores the hidden set under key as Gson-serialized JSON;
 * nothing is written until the block is applied.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun setHiddenSeriesCategoriesEdit(
    key: Preferences.Key<String>,
    appPreferences: AppPreferences,
    hidden: Set<String>,
): suspend (MutablePreferences) -> Unit = { it[key] = appPreferences.gson.toJson(hidden) }
