/*
 * Returns an edit block that stores sort under KEY_MOVIE_CAT_SORT, replacing any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMovieCategorySortEdit(sort: String): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_MOVIE_CAT_SORT] = sort }
