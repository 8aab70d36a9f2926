/*
 * Closed set of entry kinds, each with a string key.
 */
package com.solderel.tv.screens.series

sealed class SeriesRightItem(open val key: String) {
    object Toolbar : SeriesRightItem("toolbar")
    object CategoryLoading : SeriesRightItem("cat_loading")
    object Trendserien : SeriesRightItem("trendserien")
    object Weiterschauen : SeriesRightItem("weiterschauen")
    /**
     * Key comes from rowIdx: rowIdx 3 gives "row_3".
     */
    data class SeriesRow(val row: List<SeriesItem>, val rowIdx: Int) : SeriesRightItem("row_$rowIdx")
}
