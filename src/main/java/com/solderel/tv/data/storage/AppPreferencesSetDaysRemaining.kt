/*
 * Writes the remaining-days count into the mutable preferences it extends.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Set the days remaining. */
suspend fun MutablePreferences.setDaysRemaining(days: Int) {
    this[AppPreferences.KEY_DAYS_REMAINING] = days
}
