/*
 * Carries one raw trend series record, and every field defaults to null, so partly filled input
 * still builds an instance.
 */
package com.solderel.tv.screens.series

/**
 * The id is typed Any?, so it takes a value of any type.
 */
internal data class TrendRawSeries(
    val id: Any? = null, val name: String? = null, val poster: String? = null,
    val image: String? = null, val thumbnail: String? = null,
    val cover: String? = null, val backdrop: String? = null,
    val rating: String? = null, val year: String? = null,
    val category: String? = null,
    val url: String? = null,
    val mediaType: String? = null
)
