/*
 * Produces the next search state by recomputing it from the given state.
 */
package com.solderel.tv.screens.series

internal suspend fun SeriesViewModel.nextSearch(s: SeriesUiState): SeriesUiState {
    return recompute(s)
}
