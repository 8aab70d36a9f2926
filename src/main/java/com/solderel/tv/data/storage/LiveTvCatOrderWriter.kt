package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Pipe-join the LiveTV category-id ordering into the given key. Companion to
 * [writeLiveTvCatSort].
 */
internal fun MutablePreferences.writeLiveTvCatOrder(
    specificKey: Preferences.Key<String>,
    order: List<String>,
) {
    // Example: ["7", "3", "12"] is stored as "7|3|12"; ids containing '|' become ambiguous.
    this[specificKey] = order.joinToString("|")
}
