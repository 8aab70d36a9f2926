package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.update

/**
 * From [LiveTVViewModel.selectFsChannel]. Refreshes the channel list in the
 * background and derives fsCurrentIdx from the fresh list.
 */
internal suspend fun LiveTVViewModel.selectFsChannelUpdate(key: String, categoryName: String, newFsChannels: List<Channel>, channel: Channel) {
    val fresh = runCatching {
        AppRepos.channels(getApplication<Application>()).channelsInGroup(key, categoryName)
    }.getOrElse { emptyList() }
    // A failed fetch yields an empty list, and only a longer list replaces newFsChannels, so state
    // changes only when more channels arrive.
    if (fresh.size > newFsChannels.size) {
        // Rechecking the category here keeps a switch made during the fetch.
        _uiState.update { s ->
            if (s.activeCategoryName != categoryName) return@update s
            // Position of the selected channel in the fresh list, or 0 if it is missing
            val freshIdx = fresh.indexOfFirst { it.id == channel.id }.takeIf { it >= 0 } ?: 0
            s.copy(filteredChannels = fresh, fsChannels = fresh, fsCurrentIdx = freshIdx)
        }
    }
}
