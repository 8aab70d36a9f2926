/*
 * Returns an edit block that writes lang to KEY_LANGUAGE, the same key setLanguageEdit writes.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLanguageWithProfileEdit(lang: String): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_LANGUAGE] = lang }
