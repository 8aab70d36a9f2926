/*
 * Passes each Preferences snapshot downstream as its KEY_EPG_SHIFT_MIN value, emitting 0 when that
 * key is absent.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class EpgShiftCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_EPG_SHIFT_MIN] ?: 0)
    }
}
