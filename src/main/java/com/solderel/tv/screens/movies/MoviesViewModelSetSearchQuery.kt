/*
 * Waits 400 ms after a search change, then recomputes state on Dispatchers.Default from a snapshot
 * and publishes the result.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MoviesViewModel.setSearchQueryBody() {
    // debounce typing before recomputing
    delay(400)
    val snapshot = _state.value.copy(searchQuery = _state.value.searchQuery)
    val computed = withContext(Dispatchers.Default) { recompute(snapshot) }
    // The computed state comes from an older snapshot. Merged DB category items from the current
    // state are kept only while more than one merge key is active.
    _state.update { cur ->
        computed.copy(
            mergedCatItemsFromDb = if (cur.activeMergeKeys.size > 1) cur.mergedCatItemsFromDb else null
        )
    }
}
