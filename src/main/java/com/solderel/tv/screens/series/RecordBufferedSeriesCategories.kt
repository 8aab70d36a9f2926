/*
 * Collects the distinct non-blank category names from the buffered series items and records them
 * with parental control under "series".
 */
package com.solderel.tv.screens.series

import com.solderel.tv.lib.ParentalControl
import kotlinx.coroutines.CoroutineScope

internal class RecordBufferedSeriesCategories(private val uiBuffer: ArrayList<SeriesItem>) {
suspend fun invoke(scope: CoroutineScope) {
        val categoryNames = uiBuffer.map { it.category }.filter { it.isNotBlank() }.distinct()
        ParentalControl.recordSeenCategories("series", categoryNames)
    }
}
