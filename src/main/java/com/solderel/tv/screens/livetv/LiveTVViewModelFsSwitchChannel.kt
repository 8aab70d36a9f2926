package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A dir of zero or less moves to the previous channel. Only a positive dir moves forward.
 */
internal suspend fun LiveTVViewModel.fsSwitchChannelSuspend(dir: Int, key: String, curSortOrder: Int) {
    val repo = AppRepos.channels(getApplication<Application>())
    // Wraps around to the other end of the list when there is no neighbour.
    val next = if (dir <= 0) {
        repo.prevChannel(key, curSortOrder) ?: repo.lastChannel(key)
    } else {
        repo.nextChannel(key, curSortOrder) ?: repo.firstChannel(key)
    }
    // This is null only when the key has no channels. In that case nothing changes.
    if (next != null) {
        withContext(Dispatchers.Main) {
            fsSwitchChannelOnMain(next)
        }
    }
}
