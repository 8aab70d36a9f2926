/*
 * Renders the empty-movies state for one lazy list item, taking the import info from the shared UI
 * state on each composition.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.solderel.tv.ui.theme.KenanColors

internal class MoviesEmptyStateContent(
    private val vm: MoviesViewModel,
    private val colors: KenanColors,
    private val t: (String) -> String,
    private val stDelegate: State<MoviesUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val importInfo = stDelegate.value.importInfo
        // The callback is remembered per view model, so recomposition reuses the same retry
        // instance.
        val onRetry = remember(vm) { LoadMoviesAction(vm) }
        EmptyMoviesState(importInfo, onRetry, colors, t)
    }
}
