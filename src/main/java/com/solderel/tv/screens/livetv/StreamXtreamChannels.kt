/*
 * Converts Xtream channels into Channel rows and writes them to the repository in batches of 2000,
 * while also filling a UI list capped at 10000. The caller owns batch, ui, total and firstInserted
 * and can share them across several calls, and fewer than 2000 leftover entries stay in batch
 * after the loop.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.XtreamChannel
import com.solderel.tv.data.repo.ChannelsRepository
import kotlin.jvm.internal.Ref

// ──────────────────────────────────────────────────────────────────────────────
// LiveTVViewModel — Xtream Codes channel loading
// ──────────────────────────────────────────────────────────────────────────────

internal suspend fun LiveTVViewModel.streamXtreamChannels(
    channels: List<XtreamChannel>,
    api: XtreamApi,
    catMap: Map<String, String>,
    urlsHash: String,
    batch: MutableList<Channel>,
    ui: MutableList<Channel>,
    total: Ref.IntRef,
    firstInserted: Ref.BooleanRef,
    repo: ChannelsRepository
) {
    // Entries with a blank name are skipped, so they never reach batch, ui or total.
    channels.forEach { xc ->
        if (xc.name.isBlank()) return@forEach
        val ch = Channel(
            id = xc.streamId.toString(),
            name = xc.name,
            url = api.getLiveStreamUrl(xc.streamId),
            logo = xc.streamIcon?.takeIf { it.isNotBlank() },
            group = resolveGroup(catMap, xc.categoryId, xc.streamId.toString()),
            epgId = xc.epgChannelId,
            playlistKey = urlsHash
        )
        batch.add(ch)
        // Only the first 10000 channels are kept for the UI
        if (ui.size < 10000) ui.add(ch)
        total.element++

        // Flush to the repository every 2000 channels
        if (batch.size >= 2000) {
            if (!firstInserted.element) {
                // The offset is the running index of the batch's first channel: after 2000
                // channels it is 2000 - 2000 = 0, and at 4000 it is 2000.
                repo.clearAndInsertFirstBatch(urlsHash, batch, total.element - batch.size)
                // Only the first flush across all calls goes through clearAndInsertFirstBatch.
                firstInserted.element = true
            } else {
                repo.insertBatch(urlsHash, batch, total.element - batch.size)
            }
            batch.clear()
        }
    }
}
