/*
 * One series entry: id and name are required, all other fields have defaults.
 */
package com.solderel.tv.screens.series

data class SeriesItem(
    val id: String, val name: String, val poster: String? = null,
    val year: String? = null, val rating: String? = null,
    val category: String = "", val categoryId: String? = null,
    val playlistKey: String? = null,
)
