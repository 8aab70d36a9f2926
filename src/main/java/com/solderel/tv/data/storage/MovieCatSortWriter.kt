package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/** Scalar string write for the Movies category sort key. */
internal fun MutablePreferences.writeMovieCatSort(
    key: Preferences.Key<String>,
    sort: String,
) {
    // Overwrites any earlier value; the string is stored unvalidated.
    this[key] = sort
}
