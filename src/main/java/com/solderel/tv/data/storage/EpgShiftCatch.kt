/*
 * Recovers from an IOException by emitting empty Preferences, so collectors see no stored values
 * instead of an error; every other throwable propagates.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

    suspend fun FlowCollector<Preferences>.epgShiftCatch(it: Throwable) {
        if (it is IOException) { emit(emptyPreferences()) } else throw it
    }
