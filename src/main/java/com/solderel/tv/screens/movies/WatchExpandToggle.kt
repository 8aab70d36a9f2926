/*
 * Flips the watch section's expanded flag, based on the current state value, through the view
 * model.
 */
package com.solderel.tv.screens.movies

import androidx.compose.runtime.State

class WatchExpandToggle(
    val viewModel: MoviesViewModel,
    val state: State<MoviesUiState>,
) : () -> Unit {

    override fun invoke() {
        viewModel.setWatchExpanded(!state.value.watchExpanded)
    }
}
