/*
 * Captures every argument of one series category row call and replays seriesCategoryRow with them
 * each time it is invoked with a Composer and an Int.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class SeriesCategoryRowRecompose(
    private val categories: List<com.solderel.tv.data.model.SeriesCategory>,
    private val selectedCategoryId: String?,
    private val selectedIndex: Int,
    private val searchQuery: String,
    private val sortOrder: SeriesCategorySort,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester,
    private val itemContent: @Composable (Int) -> Unit,
    private val onSelect: ((String) -> Unit)?,
    private val onClear: () -> Unit,
    private val onChange: (String) -> Unit,
    private val colors: com.solderel.tv.ui.theme.KenanColors,
    private val onDismiss: (String) -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The stored flag integers go through unchanged; only the composer and the changed value
     * differ per call, so the row is rebuilt from the same captured inputs.
     */
    override fun invoke(composer: Composer, changed: Int) {
        com.solderel.tv.screens.series.seriesCategoryRow(categories, selectedCategoryId, selectedIndex, searchQuery, sortOrder, focusRequester, itemContent, onSelect, onClear, onChange, colors, onDismiss, changedFlags, changedFlags1, defaultFlags, composer, changed)
    }
}
