/*
 * Counts the channels stored in Room under one cache key through the app's channel repository.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.repo.AppRepos

internal suspend fun LiveTVViewModel.countChannelsInRoomSuspend(cacheKey: String): Int =
    AppRepos.channels(getApplication<Application>()).count(cacheKey)
