/*
 * Turns each UI state into an (active category name, nullable category playlist key) pair and
 * emits it downstream.
 */
package com.solderel.tv.screens.livetv

internal class ActiveCategoryPairCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Pair<String, String?>>,
) : kotlinx.coroutines.flow.FlowCollector<LiveTVUiState> {
    override suspend fun emit(value: LiveTVUiState) {
        downstream.emit(value.activeCategoryName to value.activeCategoryPlaylistKey)
    }
}
