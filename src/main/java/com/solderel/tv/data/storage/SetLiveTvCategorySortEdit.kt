/*
 * Returns an edit block that stores sort under KEY_LIVETV_CAT_SORT, replacing any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLiveTvCategorySortEdit(sort: String): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_LIVETV_CAT_SORT] = sort }
