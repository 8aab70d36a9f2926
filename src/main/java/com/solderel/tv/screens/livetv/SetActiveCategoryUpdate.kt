/*
 * Reloads a category's channels and keeps the result only if it is longer than the instant list
 * already shown, and only while that category is still active.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.update

/** From [LiveTVViewModel.setActiveCategory]. Refetches the category's channels and keeps them if more arrived. */
internal suspend fun LiveTVViewModel.setActiveCategoryUpdate(catPlaylistKey: String?, name: String, key: String, instant: List<Channel>) {
    val allKeys = allActiveLiveTvKeys()
    val fresh = runCatching {
        // An explicit category playlist key wins; otherwise several active keys use the merged
        // query, and a single key falls back to key.
        when {
            catPlaylistKey != null ->
                AppRepos.channels(getApplication<Application>()).channelsInGroup(catPlaylistKey, name)
            allKeys.size > 1 ->
                AppRepos.channels(getApplication<Application>()).channelsInGroupMerged(allKeys, name)
            else ->
                AppRepos.channels(getApplication<Application>()).channelsInGroup(key, name)
        }
    }.getOrElse { emptyList() }
    if (fresh.size > instant.size) {
        _uiState.update { s ->
            if (s.activeCategoryName != name) s else s.copy(filteredChannels = fresh)
        }
    }
}
