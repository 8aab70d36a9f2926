/*
 * Unwraps a watch entry to its series and selects it under the fixed category "weiterschauen".
 */
package com.solderel.tv.screens.series

internal class WatchSeriesSelector(private val onSelectSeries: (SeriesItem, String) -> Unit) : (WatchSeries) -> Unit {
    override fun invoke(ws: WatchSeries) {
        onSelectSeries(ws.series, "weiterschauen")
    }
}
