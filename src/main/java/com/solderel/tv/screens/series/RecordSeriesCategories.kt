/*
 * Gathers each distinct, non-blank category from allSeries and records them with ParentalControl
 * under "series".
 */
package com.solderel.tv.screens.series

import com.solderel.tv.lib.ParentalControl

private suspend fun SeriesViewModel.recordSeriesCategories() {
    val categories = allSeries.map { it.category }.filter { it.isNotBlank() }.distinct()
    ParentalControl.recordSeenCategories("series", categories)
}
