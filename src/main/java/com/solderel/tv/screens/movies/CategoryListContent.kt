/*
 * Captures fifteen values of a category list so screenLambda29 can be called later as a
 * two-argument function, with the Composer and Int it is invoked with appended after them.
 */
package com.solderel.tv.screens.movies

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.ui.theme.KenanColors

internal class CategoryListContent(
    private val items: List<*>,
    private val query: String,
    private val count: Int,
    private val title: String,
    private val sort: CategorySort,
    private val focusRequester: FocusRequester,
    private val content: Function3<*, *, *, *>,
    private val onSelect: Function1<*, *>,
    private val onClear: Function0<*>,
    private val onChange: Function1<*, *>,
    private val colors: KenanColors,
    private val onAction: Function1<*, *>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw ClassCastException unless p1 is a Composer and p2 an Int. onSelect, onChange
     * and onAction share a type, as do the three changed ints, so a swap still compiles; keep the
     * order matching screenLambda29.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        screenLambda29(
            items, query, count, title, sort, focusRequester, content, onSelect, onClear,
            onChange, colors, onAction, changed, changed1, changed2,
            p1 as Composer, p2 as Int,
        )
}
