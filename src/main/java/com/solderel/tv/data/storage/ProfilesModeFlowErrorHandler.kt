package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Catch-filter for [AppPreferences.profilesModeFlow]: an IOException from the
 * DataStore reader emits an empty Preferences snapshot instead of terminating the flow;
 * other throwables are rethrown unchanged. Mirrors [emitEmptyOnIOError].
 */
internal suspend fun FlowCollector<Preferences>.emitEmptyOnProfilesModeIOError(e: Throwable) {
    if (e is IOException) {
        // After a read failure, collectors see every key as unset and the flow keeps emitting.
        emit(emptyPreferences())
    } else {
        // Other throwables, coroutine cancellation among them, propagate unchanged.
        throw e
    }
}
