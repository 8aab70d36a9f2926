/*
 * Toggles the trend section's expanded flag by negating the value read from state at call time.
 */
package com.solderel.tv.screens.movies

import androidx.compose.runtime.State

class TrendExpandToggle(
    val viewModel: MoviesViewModel,
    val state: State<MoviesUiState>,
) : () -> Unit {

    override fun invoke() {
        viewModel.setTrendExpanded(!state.value.trendExpanded)
    }
}
