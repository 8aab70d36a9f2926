/*
 * Expands or collapses the watch section by negating the flag read from state at click time.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.State

internal class SeriesWatchToggle(
    private val vm: SeriesViewModel,
    private val st: State<SeriesUiState>
) : () -> Unit {
    override fun invoke() {
        vm.setWatchExpanded(!st.value.watchExpanded)
    }
}
