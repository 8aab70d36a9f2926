/*
 * Row of a per-playlist group count, tagged with its source playlistKey.
 */
package com.solderel.tv.data.db.dao

data class CategoryCountWithSource(val name: String, val count: Int, val playlistKey: String)
