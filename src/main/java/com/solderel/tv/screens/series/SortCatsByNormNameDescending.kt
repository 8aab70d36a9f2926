/*
 * Orders categories descending by model.norm of their names, by swapping the operands of
 * compareValues.
 */
package com.solderel.tv.screens.series

internal class SortCatsByNormNameDescending(
    private val model: SeriesViewModel,
) : Comparator<SeriesRawCatItem> {
    override fun compare(a: SeriesRawCatItem, b: SeriesRawCatItem): Int =
        compareValues(model.norm(b.name), model.norm(a.name))
}
