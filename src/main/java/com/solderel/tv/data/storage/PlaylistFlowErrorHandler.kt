package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Throwable catch filter for the playlist DataStore flow — see
 * [AppPreferences.playlistFlow]. Emits an empty Preferences snapshot on IOException;
 * non-IOException throwables are rethrown unchanged.
 */
internal suspend fun FlowCollector<Preferences>.emitEmptyOnIOError(e: Throwable) {
    // Only IOException is absorbed; the empty snapshot makes every key read as unset instead of
    // ending the flow.
    if (e is IOException) {
        emit(emptyPreferences())
    } else {
        // Anything else, including coroutine cancellation, propagates unchanged.
        throw e
    }
}
