/*
 * Holds the categories, selection, view model, paging items, scroll and focus state, padding and
 * callbacks for the series list, and when invoked on a LazyListScope passes them all with that
 * scope to seriesLazyList.
 */
package com.solderel.tv.screens.series

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.paging.compose.LazyPagingItems

/**
 * scrollState and listState share the type ScrollState and sit in separate slots, so swapping them
 * at construction changes which one seriesLazyList gets without a type error.
 */
internal class SeriesLazyListContent(
    private val categories: List<com.solderel.tv.data.model.SeriesCategory>,
    private val showAll: Boolean,
    private val selectedIndex: Int,
    private val model: SeriesViewModel,
    private val selectedState: State<com.solderel.tv.data.model.Series?>,
    private val itemContent: (LazyPagingItems<com.solderel.tv.data.model.Series>, Int) -> Unit,
    private val title: String,
    private val subtitle: String,
    private val scrollState: androidx.compose.foundation.ScrollState,
    private val colors: com.solderel.tv.ui.theme.KenanColors,
    private val onClick: (Int) -> Unit,
    private val listState: ScrollState,
    private val paddingStart: androidx.compose.ui.unit.Dp,
    private val paddingEnd: androidx.compose.ui.unit.Dp,
    private val focusState: State<Boolean>,
    private val items: LazyPagingItems<com.solderel.tv.data.model.Series>,
) : Function1<LazyListScope, Unit> {
    /**
     * The scope is appended last, after all sixteen captured values, in the order the constructor
     * declares them.
     */
    override fun invoke(scope: LazyListScope) {
        com.solderel.tv.screens.series.seriesLazyList(categories, showAll, selectedIndex, model, selectedState, itemContent, title, subtitle, scrollState, colors, onClick, listState, paddingStart, paddingEnd, focusState, items, scope)
    }
}
