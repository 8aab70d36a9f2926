/*
 * A category row; count -1 marks an unknown total.
 */
package com.solderel.tv.screens.movies

data class RawCatItem(
    val name: String,
    val count: Int,
    val playlistLabel: String? = null,
    val playlistKey: String? = null
)
