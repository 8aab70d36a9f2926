/*
 * Sorts watched series newest first: savedAt 200 comes before savedAt 100.
 */
package com.solderel.tv.screens.series

internal class SavedAtDescendingComparator : Comparator<WatchSeries> {
    override fun compare(a: WatchSeries, b: WatchSeries): Int = b.savedAt.compareTo(a.savedAt)
}
