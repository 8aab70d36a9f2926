/*
 * Stores the trial expiry string inside a preferences edit, replacing any earlier value.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun setTrialExpiresEdit(prefs: MutablePreferences, v: String) {
    prefs[AppPreferences.KEY_TRIAL_EXPIRES] = v
}
