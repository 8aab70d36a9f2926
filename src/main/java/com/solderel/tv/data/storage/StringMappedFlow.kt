/*
 * Turns a Preferences flow into a nullable String flow by collecting upstream through a new
 * StringMappedFlowCollector on each collect call.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StringMappedFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(StringMappedFlowCollector(collector))
    }
}
