/*
 * Renders the empty state for series as a lazy-list item. It reads the import info from the shared
 * UI state and hands over a callback that reloads series through the view model.
 */
package com.solderel.tv.screens.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.solderel.tv.ui.theme.KenanColors

internal class SeriesEmptyStateItem(
    private val vm: SeriesViewModel,
    private val colors: KenanColors,
    private val t: (String) -> String,
    private val stDelegate: State<SeriesUiState>,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Reading the state's value during composition means this item recomposes when the UI
        // state changes.
        val importInfo = stDelegate.value.importInfo

    SeriesEmptyState(
        importInfo,
        {
        vm.loadSeries()
        },        colors,
        t
    )
    }
}
