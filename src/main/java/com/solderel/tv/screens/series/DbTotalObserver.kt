/*
 * Copies each new database series total into the view model's state, skipping totals equal to the
 * stored one so recompute runs only on change.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.update

class DbTotalObserver(private val viewModel: SeriesViewModel) {
    suspend fun observe() {
        viewModel.dbAllSeriesTotalFlow.collect { total ->
            if (total != viewModel._state.value.dbAllSeriesTotal) {
                viewModel._state.update { viewModel.recompute(it.copy(dbAllSeriesTotal = total)) }
            }
        }
    }
}
