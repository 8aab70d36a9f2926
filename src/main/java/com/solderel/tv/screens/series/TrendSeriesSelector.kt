/*
 * Selects a series with the fixed category string "trendserien" instead of the active category.
 */
package com.solderel.tv.screens.series

internal class TrendSeriesSelector(private val onSelectSeries: (SeriesItem, String) -> Unit) : (SeriesItem) -> Unit {
    override fun invoke(s: SeriesItem) {
        onSelectSeries(s, "trendserien")
    }
}
