/*
 * Reloads the picked channel's category after a global-search pick, and swaps in the result only
 * if it has more channels than filtered. The fullscreen list and index change only when isFs is
 * true.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.update

/**
 * From [LiveTVViewModel.selectFromGlobalSearch]. Refetches the category's channels and,
 * if more arrived, updates the list and the fullscreen position.
 */
internal suspend fun LiveTVViewModel.selectFromGlobalSearchUpdate(key: String, categoryName: String, filtered: List<Channel>, isFs: Boolean, channel: Channel) {
    // A failed load becomes an empty list, which can never pass the size check below.
    val fresh = runCatching {
        AppRepos.channels(getApplication<Application>()).channelsInGroup(key, categoryName)
    }.getOrElse { emptyList() }
    if (fresh.size > filtered.size) {
        _uiState.update { s ->
            if (s.activeCategoryName != categoryName) return@update s
            // A channel missing from fresh gives -1, which is clamped to index 0.
            val newIdx = fresh.indexOfFirst { it.id == channel.id }.coerceAtLeast(0)
            s.copy(
                filteredChannels = fresh,
                fsChannels = if (isFs && s.activeCategoryName == categoryName) fresh else s.fsChannels,
                fsCurrentIdx = if (isFs && s.activeCategoryName == categoryName) newIdx else s.fsCurrentIdx,
            )
        }
    }
}
