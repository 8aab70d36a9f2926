/*
 * Catch handler for a Preferences flow: an IOException becomes a single emitted empty Preferences
 * so the stream continues, and other errors are rethrown.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

    suspend fun FlowCollector<Preferences>.languageCatch(it: Throwable) {
        if (it is IOException) { emit(emptyPreferences()) } else throw it
    }
