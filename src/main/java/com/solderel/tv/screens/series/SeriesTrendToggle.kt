/*
 * Expands or collapses the trend section by negating the flag read from state at click time.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.State

internal class SeriesTrendToggle(
    private val vm: SeriesViewModel,
    private val st: State<SeriesUiState>
) : () -> Unit {
    override fun invoke() {
        vm.setTrendExpanded(!st.value.trendExpanded)
    }
}
