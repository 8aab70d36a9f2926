package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.PlaylistData

/**
 * Builds the key list for the paged-channels flow: the playlist cache key (resolved from the
 * playlist JSON, if any), the joined category keys, the filter and the trimmed search needle.
 */
internal class PagedChannelsKeyBuilder(private val model: LiveTVViewModel) {
    suspend operator fun invoke(
        playlistJson: String?,
        categories: List<String>,
        filterParts: Pair<String, String?>,
        needle: String,
    ): List<String> {
        val (filterType, filterValue) = filterParts
        val playlist = playlistJson?.let {
            // Malformed JSON yields a null playlist instead of throwing. The playlist key then
            // falls back to an empty string.
            try { model.gson.fromJson(it, PlaylistData::class.java) } catch (e: Exception) { null }
        }
        val resolvedPlaylist = playlist?.let { model.resolveXtreamPlaylist(it) }
        val playlistKey = (resolvedPlaylist ?: playlist)?.let { model.buildLiveTvCacheKey(it) }.orEmpty()
        // Two or more categories are kept as given, e.g. ["A","B"] gives "A|B". Zero or one
        // category is replaced by the playlist key, or by nothing if that key is blank.
        val normalizedCategories = categories.takeIf { it.size > 1 } ?: listOfNotNull(playlistKey.takeIf { it.isNotBlank() })
        val filterDimension = when {
            // The tab keeps a type alone distinct from the same type paired with a value.
            filterValue != null -> "$filterType\t$filterValue"
            else -> filterType
        }
        return listOf(
            playlistKey,
            normalizedCategories.joinToString("|"),
            filterDimension,
            needle.trim(),
        )
    }
}
