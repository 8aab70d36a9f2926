/*
 * Carries a category name, its item count and the source playlistKey.
 */
package com.solderel.tv.data.db.dao

data class MovieCategoryPerPlaylist(val name: String, val count: Int, val playlistKey: String)
