/*
 * A season number with optional cover and title, and episodes defaulting to empty.
 */
package com.solderel.tv.screens.series

data class SeriesSeason(val seasonNum: Int, val coverUrl: String? = null, val episodes: List<SeriesEpisode> = emptyList(), val title: String? = null)
