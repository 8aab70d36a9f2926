package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

// DataStore edit used by ParentalControl.setPin: stores the PIN hash.
internal class SetPinHashEdit(private val hash: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Replaces any hash already stored under the same key.
        p[ParentalControl.pKey("pin_hash")] = hash
    }
}
