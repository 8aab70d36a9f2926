/*
 * Turns a Preferences flow into a nullable String flow, collecting upstream through a fresh
 * ProfilesModeCollector on each collect call.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfilesModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ProfilesModeCollector(collector))
    }
}
