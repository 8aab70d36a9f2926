package com.solderel.tv.screens.livetv

import com.solderel.tv.data.storage.AppPreferences

/** Handles every emission of the active-merge signal for as long as the
 *  calling scope lives. */
internal suspend fun LiveTVViewModel.observeMergeSignal() {
    // Never returns until the signal flow completes or the scope is cancelled.
    AppPreferences.activeMergeSignal.collect(MergeSignalCollector(this))
}
