/*
 * Calls the view model's playlist reload on every emission of the preferences' active merge
 * signal.
 */
package com.solderel.tv.screens.series

import com.solderel.tv.data.storage.AppPreferences

class MergeSignalObserver(private val viewModel: SeriesViewModel) {
    suspend fun observe() {
        AppPreferences.activeMergeSignal.collect { viewModel.reloadForPlaylist() }
    }
}
