/*
 * Holds one catalog entry: only id, name and url are required, category defaults to an empty
 * string, and every other field may be null.
 */
package com.solderel.tv.screens.movies

data class Movie(
    val id: String,
    val name: String,
    val url: String,
    val poster: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val category: String = "",
    val description: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val duration: String? = null,
    val containerExtension: String? = null,
    val vodId: String? = null,
    val playlistKey: String? = null
)
