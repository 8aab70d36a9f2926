/*
 * Removes the PIN hash, global and per-playlist locks, the current playlist's legacy locks, both
 * flags and the recovery code. Failure count, lockout, session timestamp and seen categories stay.
 */
package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.resetParentalControl() {
    remove(ParentalControl.pKey("pin_hash"))
    remove(ParentalControl.pKey("locked_${ParentalControl.currentPlKey}"))
    remove(ParentalControl.pKey("pc_locks_global"))
    remove(ParentalControl.pKey("pc_per_locks"))
    remove(ParentalControl.pBoolKey("setup_seen"))
    remove(ParentalControl.pBoolKey("enabled"))
    remove(ParentalControl.pKey("recovery_code"))
}
