package com.solderel.tv.lib

import androidx.datastore.preferences.core.MutablePreferences

// DataStore edit used by ParentalControl.verifyRecoveryCode: clears the stored PIN hash.
internal class RemovePinHashEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        // Removing a key that is absent does nothing, so repeated runs are harmless.
        p.remove(ParentalControl.pKey("pin_hash"))
    }
}
