/*
 * Items of the right pane. key gives each a stable identity, and movie rows are keyed by their
 * index, as row_0, row_1 and so on.
 */
package com.solderel.tv.screens.movies

sealed class RightItem(open val key: String) {
    object CategoryLoading : RightItem("cat_loading")
    object Toolbar : RightItem("toolbar")
    object Trendfilme : RightItem("trendfilme")
    object Weiterschauen : RightItem("weiterschauen")
    data class MovieRow(val row: List<Movie>, val rowIdx: Int) : RightItem("row_$rowIdx")
}
