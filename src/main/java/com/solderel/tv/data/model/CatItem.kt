/*
 * A category name with its item count, optionally tagged with the playlist key and label it
 * belongs to.
 */
package com.solderel.tv.data.model

data class CatItem(
    val name: String,
    val count: Int,
    val playlistKey: String? = null,
    val playlistLabel: String? = null
)
