/*
 * Turns a Preferences flow into an Int flow by collecting upstream through a fresh
 * EpgShiftCollector on each collect call.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EpgShiftFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(EpgShiftCollector(collector))
    }
}
