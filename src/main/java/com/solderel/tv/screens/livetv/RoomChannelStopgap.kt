package com.solderel.tv.screens.livetv

import android.app.Application
import android.util.Log
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.repo.AppRepos

/**
 * STOPGAP — Mirror the given channels into Room when Room has no rows yet for the cache key.
 * Failures are only logged.
 */
internal class RoomChannelStopgap(
    private val model: LiveTVViewModel,
    private val cacheKey: String,
    private val channels: List<Channel>,
) {
    suspend operator fun invoke() {
        try {
            val dao = AppRepos.channels(model.getApplication<Application>())
            // Room is filled only when it holds no rows for this key, so existing rows are never
            // replaced here.
            if (dao.count(cacheKey) == 0) {
                dao.replacePlaylist(cacheKey, channels)
            }
        } catch (t: Throwable) {
            Log.w("LiveTVViewModel", "Room channel stopgap failed", t)
        }
    }
}
