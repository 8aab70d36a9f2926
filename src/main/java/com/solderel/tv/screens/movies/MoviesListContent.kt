package com.solderel.tv.screens.movies

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.paging.compose.LazyPagingItems
import com.solderel.tv.ui.theme.KenanColors

internal class MoviesListContent(
    private val list: List<*>,
    private val showEmpty: Boolean,
    private val items: LazyPagingItems<*>,
    private val model: MoviesViewModel,
    private val state: State<*>,
    private val function: Function2<*, *, *>,
    private val query: String,
    private val title: String,
    private val listState: ScrollState,
    private val colors: KenanColors,
    private val onAction: Function1<*, *>,
    private val gridState: ScrollState,
    private val minWidth: Float,
    private val spacing: Float,
    private val state3: State<*>,
) : Function1<LazyListScope, Any?> {
    /**
     * The scope is passed last, after the fifteen captured values. Keep the order matching
     * moviesListContent. Two ScrollStates, two States and two Floats share types, so a swap still
     * compiles.
     */
    override fun invoke(scope: LazyListScope): Any? =
        moviesListContent(
            list, showEmpty, items, model, state, function, query, title, listState, colors,
            onAction, gridState, minWidth, spacing, state3, scope,
        )
}
