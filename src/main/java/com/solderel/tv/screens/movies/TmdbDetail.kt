/*
 * Detail result in which every field is optional; the view model returns a default instance for a
 * failed or empty lookup.
 */
package com.solderel.tv.screens.movies

data class TmdbDetail(
    val overview: String? = null,
    val cast: List<CastMember> = emptyList(),
    val director: String? = null,
    val genre: String? = null,
    val backdrop: String? = null,
    val poster: String? = null,
    val trailerUrl: String? = null,
    val rating: String? = null,
    val tmdbId: Int? = null
)
