/*
 * Suspend error handler with the signature of a Flow.catch action: an IOException is replaced by
 * one empty Preferences emission, so collectors see every key unset, and any other error is
 * rethrown.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeAskedFlowRecovery : suspend (FlowCollector<Preferences>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Preferences>, error: Throwable) {
        if (error is IOException) collector.emit(emptyPreferences()) else throw error
    }
}
