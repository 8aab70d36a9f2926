/*
 * Passes each Preferences snapshot downstream as its KEY_PROFILES_MODE value, emitting null when
 * that key is absent.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ProfilesModeCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_PROFILES_MODE])
    }
}
