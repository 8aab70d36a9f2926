/*
 * Destructures the (playlist key, mode key, group name) triple and relays every count from the
 * channel repository's totalCount flow for those filters.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.repo.AppRepos

import kotlin.Triple

import kotlinx.coroutines.flow.emitAll

/** Emits the channel total for the given filter triple. */
internal class TotalCountTransform(private val vm: LiveTVViewModel) {
    suspend fun kotlinx.coroutines.flow.FlowCollector<Int>.invoke(params: Triple<String, String, String>) {
        val (playlistKey, modeKey, groupName) = params
        emitAll(AppRepos.channels(vm.getApplication()).totalCount(playlistKey, modeKey, groupName))
    }
}
