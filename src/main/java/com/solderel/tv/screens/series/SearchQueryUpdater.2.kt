package com.solderel.tv.screens.series

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private class SearchQueryUpdater(
    private val model: SeriesViewModel,
    private val q: String,
) {
    suspend fun run() {
        // Debounce: if this coroutine is cancelled during the 300 ms delay, no state update
        // happens.
        delay(300L)
        val updatedState = model._state.value.copy(
            debouncedSearchQuery = q
        )
        // The next search state is computed on Dispatchers.Default, off the calling thread.
        val next = withContext(Dispatchers.Default) {
            nextSearchState(model, updatedState)
        }
        model._state.update { next }
    }
}
