package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the failed PIN attempt count and, when set, the lockout end time in MutablePreferences.
 */
internal fun MutablePreferences.incrementFailedAttempts(newLockout: Long) {
    // Stores ParentalControl.failedAttempts as it is, so the counter must already be updated
    // before this call.
    this[ParentalControl.pLongKey("failed_attempts")] = ParentalControl.failedAttempts.toLong()
    // A value of zero or less writes nothing, so any stored lockout_until stays as it was and is
    // not cleared.
    if (newLockout > 0) {
        this[ParentalControl.pLongKey("lockout_until")] = newLockout
    }
}
