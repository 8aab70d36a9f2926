package com.solderel.tv.screens.livetv

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * From [LiveTVViewModel.setChSearch]: after a 300 ms debounce, applies the
 * current channel search text.
 */
internal suspend fun LiveTVViewModel.delayedChSearchUpdate() {
    delay(300L)
    _uiState.update { state ->
        val q = state.chSearch
        state.copy(
            debouncedChSearch = q,
        )
    }
}
