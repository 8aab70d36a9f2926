/*
 * Orders category items by count, highest first; equal counts compare as equal.
 */
package com.solderel.tv.screens.series

internal class SortCatsByCountDescending : Comparator<SeriesRawCatItem> {
    override fun compare(a: SeriesRawCatItem, b: SeriesRawCatItem): Int =
        compareValues(b.count, a.count)
}
