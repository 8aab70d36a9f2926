/*
 * Removes the failure counter and lockout deadline, which reload then reads as 0.
 */
package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.resetFailedAttempts() {
    remove(ParentalControl.pLongKey("failed_attempts"))
    remove(ParentalControl.pLongKey("lockout_until"))
}
