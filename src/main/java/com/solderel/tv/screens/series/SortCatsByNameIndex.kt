/*
 * Orders categories by their index in nameToIdx; names missing from the map get Int.MAX_VALUE and
 * so sort last.
 */
package com.solderel.tv.screens.series

internal class SortCatsByNameIndex(
    private val nameToIdx: Map<String, Int>,
) : Comparator<SeriesRawCatItem> {
    override fun compare(a: SeriesRawCatItem, b: SeriesRawCatItem): Int =
        compareValues(
            nameToIdx[a.name] ?: Int.MAX_VALUE,
            nameToIdx[b.name] ?: Int.MAX_VALUE,
        )
}
