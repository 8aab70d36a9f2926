package com.solderel.tv.screens.livetv

import com.solderel.tv.data.repo.AppRepos

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/** Emits the channel total of the "Alle" category for the given key, of all active playlists when merged. */
internal class TotalCountAllTransform(private val vm: LiveTVViewModel) {
    suspend fun kotlinx.coroutines.flow.FlowCollector<Int>.invoke(mergedKey: String) {
        val repo = AppRepos.channels(vm.getApplication())
        // The mode is fixed to "Alle", so the active category never changes this total. Room re-runs
        // the count on every write to the channels table, so a merged playlist's import counts too.
        emitAll(repo.totalCount(mergedKey, "Alle").map { n -> vm.activePlaylistKeys.value.takeIf { it.size > 1 }?.let { repo.countMerged(it) } ?: n })
    }
}
