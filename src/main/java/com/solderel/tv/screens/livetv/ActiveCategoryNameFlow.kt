/*
 * Each collect starts its own collection of the source state flow, mapped to names by
 * ActiveCategoryNameCollector.
 */
package com.solderel.tv.screens.livetv

internal class ActiveCategoryNameFlow(
    private val source: kotlinx.coroutines.flow.Flow<LiveTVUiState>,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(ActiveCategoryNameCollector(collector))
    }
}
