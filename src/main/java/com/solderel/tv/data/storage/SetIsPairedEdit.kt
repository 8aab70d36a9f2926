/*
 * Returns an edit block that stores paired under KEY_IS_PAIRED, overwriting any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setIsPairedEdit(paired: Boolean): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_IS_PAIRED] = paired }
