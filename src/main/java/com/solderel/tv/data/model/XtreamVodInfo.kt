package com.solderel.tv.data.model

/**
 * get_vod_info's "info" as XtreamApi.fetchVodInfo reads it; absent values are "" (runtime 0, in
 * minutes).
 */
data class XtreamVodInfo(
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val contentRating: String,
    val runtime: Int,
    val trailerKey: String
)
