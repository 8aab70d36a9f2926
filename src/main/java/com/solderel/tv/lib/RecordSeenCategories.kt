/*
 * Writes a kind's joined category string under seen_<kind>, which reload splits on newlines.
 */
package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSeenCategories(kind: String, joined: String) {
    this[ParentalControl.pKey("seen_$kind")] = joined
}
