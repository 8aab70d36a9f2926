/*
 * Pairs a category name with a count and optional playlist fields.
 */
package com.solderel.tv.screens.series

data class SeriesRawCatItem(val name: String, val count: Int, val playlistLabel: String? = null, val playlistKey: String? = null)
