/*
 * Returns an edit block that writes the already-serialized json string under key as is, replacing
 * any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun setHomeCountsEdit(
    key: Preferences.Key<String>,
    json: String,
): suspend (MutablePreferences) -> Unit = { it[key] = json }
