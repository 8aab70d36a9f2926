/*
 * Orders series items by numeric rating, highest first; missing or unparsable ratings count as
 * zero.
 */
package com.solderel.tv.screens.series

 class ParseTrendingArrayComparator<T> : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem): Int {
        val bR = b.rating?.toFloatOrNull() ?: 0f
        val aR = a.rating?.toFloatOrNull() ?: 0f
        return compareValues(bR, aR)
    }
}
