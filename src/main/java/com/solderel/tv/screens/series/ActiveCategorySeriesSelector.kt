/*
 * Adapts a series click into the two-argument selection callback, tagging it with the category
 * active at click time.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.State

internal class ActiveCategorySeriesSelector(
    private val onSelectSeries: (SeriesItem, String) -> Unit,
    private val st: State<SeriesUiState>
) : (SeriesItem) -> Unit {
    override fun invoke(s: SeriesItem) {
        // Reads the state when the click happens, not when the selector is built, so a later
        // category change is picked up.
        onSelectSeries(s, st.value.activeCategory)
    }
}
