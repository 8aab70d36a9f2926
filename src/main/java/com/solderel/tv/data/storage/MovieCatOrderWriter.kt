package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Pipe-join the Movies category-id ordering into the given key. Companion to
 * [writeMovieCatSort].
 */
internal fun MutablePreferences.writeMovieCatOrder(
    specificKey: Preferences.Key<String>,
    order: List<String>,
) {
    // Example: ["7", "3", "12"] is stored as "7|3|12"; ids containing '|' become ambiguous.
    this[specificKey] = order.joinToString("|")
}
