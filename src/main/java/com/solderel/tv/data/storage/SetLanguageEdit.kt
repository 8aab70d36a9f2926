/*
 * Returns an edit block that writes lang to KEY_LANGUAGE.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLanguageEdit(lang: String): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_LANGUAGE] = lang }
