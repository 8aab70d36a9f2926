/*
 * Optional detail fields: cast defaults to an empty list, everything else to null.
 */
package com.solderel.tv.screens.series

data class TmdbDetail(
    val overview: String? = null, val cast: List<CastMember> = emptyList(),
    val director: String? = null, val genre: String? = null, val backdrop: String? = null,
    val trailerUrl: String? = null, val rating: String? = null, val tmdbId: Int? = null,
)
