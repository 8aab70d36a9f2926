/*
 * Flow catch handler that turns an IOException into one emitted empty Preferences, so collection
 * continues instead of failing; any other throwable is rethrown unchanged.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

    suspend fun FlowCollector<Preferences>.darkModeCatch(it: Throwable) {
        if (it is IOException) { emit(emptyPreferences()) } else throw it
    }
