/*
 * Runs one Xtream live-channel import and holds the import-in-progress flag for its whole run. A
 * failure other than cancellation is logged and never reaches the caller.
 */
package com.solderel.tv.screens.livetv

import android.util.Log
import com.solderel.tv.data.model.PlaylistData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports channels from Xtream, saves the disk cache, applies the result on the main thread and refreshes categories from Room. */
internal suspend fun LiveTVViewModel.importXtreamChannelsSuspend(resolved: PlaylistData, cacheKey: String) {
    liveImportInProgress = true
    try {
        try {
            val result = streamXtreamChannels(resolved, cacheKey)
            saveLiveTvDiskCache(cacheKey, result.first, result.second)
            // The flag is cleared as soon as the disk cache is written, before the main-thread
            // apply; the finally block clears it again on every failure path.
            liveImportInProgress = false
            withContext(Dispatchers.Main) {
                applyChannelResult(result.first, result.second, cacheKey)
            }
            refreshCatItemsFromRoom(cacheKey)
        } finally {
            liveImportInProgress = false
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being swallowed by the
        // general catch below.
        throw e
    } catch (e: Exception) {
        // The caller gets no error; channels and categories from before the import stay as they
        // were.
        Log.e("LiveTVViewModel", "Xtream channel import failed", e)
    }
}
