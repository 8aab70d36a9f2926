package com.solderel.tv.screens.livetv

/** Maps UI state to (active category name, active category playlist key). */
internal class ActiveCategoryPairFlow(
    private val source: kotlinx.coroutines.flow.Flow<LiveTVUiState>,
) : kotlinx.coroutines.flow.Flow<Pair<String, String?>> {
    /**
     * Every source state is mapped and forwarded, so consecutive identical pairs are emitted
     * again.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Pair<String, String?>>) {
        source.collect(ActiveCategoryPairCollector(collector))
    }
}
