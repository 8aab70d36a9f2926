/*
 * Returns an edit block that stores ids under key as Gson JSON, with the set turned into a list
 * before it is serialized.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun setMovieFavoritesEdit(
    key: Preferences.Key<String>,
    appPreferences: AppPreferences,
    ids: Set<String>,
): suspend (MutablePreferences) -> Unit = { it[key] = appPreferences.gson.toJson(ids.toList()) }
