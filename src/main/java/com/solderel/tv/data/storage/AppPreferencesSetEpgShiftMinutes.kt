package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Set the EPG shift in minutes (value already clamped). */
suspend fun MutablePreferences.setEpgShiftMinutes(clamped: Int) {
    // Nothing is clamped here; callers must bound the value before this call.
    this[AppPreferences.KEY_EPG_SHIFT_MIN] = clamped
}
