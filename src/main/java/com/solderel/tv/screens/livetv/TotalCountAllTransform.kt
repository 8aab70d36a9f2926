package com.solderel.tv.screens.livetv

import com.solderel.tv.data.repo.AppRepos

import kotlinx.coroutines.flow.emitAll

/** Emits the channel total of the "Alle" category for the given key. */
internal class TotalCountAllTransform(private val vm: LiveTVViewModel) {
    suspend fun kotlinx.coroutines.flow.FlowCollector<Int>.invoke(mergedKey: String) {
        // The mode is fixed to "Alle", so the active category never changes this total.
        emitAll(AppRepos.channels(vm.getApplication()).totalCount(mergedKey, "Alle"))
    }
}
