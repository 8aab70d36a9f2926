/*
 * Turns Xtream VOD streams into Movie entries whose play URLs point at the playlist's Xtream
 * server, all tagged with one category name.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.model.XtreamMovie

internal fun buildMovies(
    streams: List<XtreamMovie>,
    playlist: PlaylistData,
    categoryName: String
): List<Movie> = streams.map { s ->
    val ext = s.containerExtension?.ifBlank { null } ?: "mkv"
    val baseUrl  = playlist.xtreamServer?.trimEnd('/') ?: ""
    val user     = playlist.xtreamUsername ?: ""
    val pass     = playlist.xtreamPassword ?: ""
    val streamId = s.streamId.toString()
    // Missing server or credentials leave empty segments, e.g. server S/, user u, pass p, id 42
    // gives S/movie/u/p/42.mkv.
    val streamUrl = "$baseUrl/movie/$user/$pass/${s.streamId}.$ext"

    Movie(
        id                 = streamId,
        name               = s.name,
        url                = streamUrl,
        poster             = s.streamIcon?.takeIf { it.isNotBlank() },
        year               = s.added?.take(4)?.takeIf { it.all(Char::isDigit) },
        rating             = s.rating?.takeIf { it != "0" && it != "0.0" },
        category           = categoryName,
        containerExtension = s.containerExtension,
        vodId              = streamId,
    )
}
