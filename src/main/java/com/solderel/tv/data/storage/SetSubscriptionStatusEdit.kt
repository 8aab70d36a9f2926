/*
 * Stores the subscription status string inside a preferences edit, replacing any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSubscriptionStatusEdit(prefs: MutablePreferences, v: String) {
    prefs[AppPreferences.KEY_SUB_STATUS] = v
}
