/*
 * Returns an edit block that stores paid under KEY_IS_PAID.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setIsPaidEdit(paid: Boolean): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_IS_PAID] = paid }
