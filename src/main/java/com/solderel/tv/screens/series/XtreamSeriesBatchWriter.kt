/*
 * Turns each incoming Xtream series into a SeriesItem, queues it for storage and keeps up to 5000
 * items for display. State is shared with the caller through the batch, buffer and Ref counters.
 * Every 2000 items the batch is written and cleared.
 */
package com.solderel.tv.screens.series

import com.solderel.tv.data.model.XtreamSeries
import com.solderel.tv.data.repo.SeriesRepository
import kotlin.jvm.internal.Ref

internal class XtreamSeriesBatchWriter(private val catIdToName: Map<String, String>, private val cKey: String, private val batch: ArrayList<SeriesItem>, private val uiBuffer: ArrayList<SeriesItem>, private val total: Ref.IntRef, private val firstBatchDone: Ref.BooleanRef, private val repo: SeriesRepository) {
suspend fun invoke(series: XtreamSeries) {
        // A blank name drops the series before counting, so total is not raised.
        val name = series.name.ifBlank { return }
        val catId = series.categoryId
        // The poster is kept only if it starts with http. The year is the first four characters of
        // lastModified when all are digits, for example "2019-03-01" gives "2019".
        val item = SeriesItem(
            id = series.seriesId.toString(),
            name = name,
            poster = series.cover?.takeIf { it.startsWith("http") },
            year = series.lastModified?.take(4)?.let { y -> if (y.all { c -> c.isDigit() }) y else null },
            rating = series.rating,
            category = catIdToName[catId] ?: (catId ?: "Andere"),
            categoryId = catId,
            playlistKey = cKey
        )

        // ── Queue for batch insert ──
        batch.add(item)

        // ── Accumulate into UI buffer (max 5K for immediate display) ──
        if (uiBuffer.size < 5000) {
            uiBuffer.add(item)
        }

        // ── Flush batch when full ──
        total.element++
        if (batch.size >= 2000) {
            // The first full batch clears the playlist's stored rows, and later batches append.
            // The offset is total minus the batch size: total 4000 with 2000 queued gives 2000.
            if (firstBatchDone.element) {
                repo.insertBatch(cKey, batch, total.element - batch.size)
            } else {
                repo.clearAndInsertFirstBatch(cKey, batch, total.element - batch.size)
                firstBatchDone.element = true
            }
            // Fewer than 2000 leftover items stay in the batch after the last call.
            batch.clear()
        }
    }
}
