package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.PlaylistData

/**
 * Builds the key triple for the filtered-total flow: playlist cache key, category key and
 * trimmed search needle. Resolves the Xtream playlist from JSON to extract its cache key.
 */
internal class PagedChannelsTotalKeys(private val model: LiveTVViewModel) {
    suspend operator fun invoke(
        playlistJson: String?,
        categoryKey: String,
        needle: String,
    ): Triple<String, String, String> {
        val playlist = playlistJson?.let {
            // Unparseable JSON becomes null rather than throwing.
            try { model.gson.fromJson(it, PlaylistData::class.java) } catch (e: Exception) { null }
        }
        val resolvedPlaylist = playlist?.let { model.resolveXtreamPlaylist(it) }
        // Missing JSON, bad JSON or an unresolved playlist all give an empty cache key.
        val cacheKey = (resolvedPlaylist ?: playlist)?.let { model.buildLiveTvCacheKey(it) }.orEmpty()
        // The needle is trimmed so surrounding whitespace does not change the key.
        return Triple(cacheKey, categoryKey, needle.trim())
    }
}
