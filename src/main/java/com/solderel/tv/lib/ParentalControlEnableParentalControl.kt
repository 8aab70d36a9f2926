package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the parental-control recovery code in MutablePreferences.
 */
internal fun MutablePreferences.enableParentalControlRecovery() {
    // The !! throws NullPointerException when recoveryCode is null, so set it before calling.
    this[ParentalControl.pKey("recovery_code")] = ParentalControl.recoveryCode!!
}
