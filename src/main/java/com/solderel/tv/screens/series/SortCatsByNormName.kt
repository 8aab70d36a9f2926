/*
 * Orders categories ascending by their names as passed through model.norm, which is called again
 * on each comparison.
 */
package com.solderel.tv.screens.series

internal class SortCatsByNormName(
    private val model: SeriesViewModel,
) : Comparator<SeriesRawCatItem> {
    override fun compare(a: SeriesRawCatItem, b: SeriesRawCatItem): Int =
        compareValues(model.norm(a.name), model.norm(b.name))
}
