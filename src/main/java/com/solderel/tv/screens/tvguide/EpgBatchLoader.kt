package com.solderel.tv.screens.tvguide

import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Loads EPG for one batch of channels concurrently. Each result is the stream id paired with
 * its listings, or null when the channel has no stream id or no listings.
 */
suspend fun TVGuideViewModel.loadEpgBatch(
    batch: List<Channel>,
    server: String,
    user: String,
    pass: String,
): List<Pair<String, List<GuideEpgEntry>>?> {
    val model = this
    return coroutineScope {
        batch.map { ch ->
            async(Dispatchers.IO) {
                val sid = model.extractStreamId(ch.url) ?: return@async null
                val entries = model.fetchEpgForStream(server, user, pass, sid)
                if (entries.isNotEmpty()) sid to entries else null
            }
        }.awaitAll()
    }
}
