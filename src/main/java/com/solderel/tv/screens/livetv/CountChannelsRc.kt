package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.repo.AppRepos

/** Number of channels stored in Room for [cacheKey]. */
internal suspend fun LiveTVViewModel.countChannelsRoomSuspend(cacheKey: String): Int =
    AppRepos.channels(getApplication<Application>()).count(cacheKey)
