/*
 * Forwards each UI state's active category name downstream, one emission per state, repeats
 * included.
 */
package com.solderel.tv.screens.livetv

internal class ActiveCategoryNameCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<LiveTVUiState> {
    override suspend fun emit(value: LiveTVUiState) {
        downstream.emit(value.activeCategoryName)
    }
}
