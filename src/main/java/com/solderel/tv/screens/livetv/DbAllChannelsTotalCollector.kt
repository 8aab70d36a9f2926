/*
 * Takes each channel count from a flow, turns it into a best count through bestAllCount with the
 * last live TV key, and writes that count into the UI state's total and the "Alle" category item.
 */
package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Keeps the "Alle" category count and the stored total in sync with the best known channel count.
 */
internal class DbAllChannelsTotalCollector(private val viewModel: LiveTVViewModel) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val bestCount = viewModel.run {
            bestAllCount(lastLiveTvKey, value, 0)
        }
        val currentAlleCount = viewModel._uiState.value.catItems
            .firstOrNull { it.name == "Alle" }?.count
        // Counts of zero or below are ignored, and an update runs only when the total or the
        // "Alle" count differs; for example, best 120 with total 120 and "Alle" at 120 changes
        // nothing.
        if (bestCount > 0 && (bestCount != viewModel._uiState.value.dbAllChannelsTotal || currentAlleCount == null || currentAlleCount != bestCount)) {
            viewModel._uiState.update { state ->
                state.copy(
                    dbAllChannelsTotal = bestCount,
                    catItems = state.catItems.map {
                        if (it.name == "Alle") it.copy(count = bestCount) else it
                    }
                )
            }
        }
    }
}
