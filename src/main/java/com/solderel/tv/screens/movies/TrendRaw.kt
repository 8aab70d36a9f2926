/*
 * Holds one raw trend record whose twelve fields are all nullable strings.
 */
package com.solderel.tv.screens.movies

/**
 * Every field defaults to null, so a record can be built from whichever fields are at hand, even
 * none.
 */
internal data class TrendRaw(
    val id:        String?   = null,
    val name:      String?   = null,
    val poster:    String?   = null,
    val image:     String?   = null,
    val thumbnail: String?   = null,
    val cover:     String?   = null,
    val backdrop:  String?   = null,
    val rating:    String?   = null,
    val url:       String?   = null,
    val mediaType: String?   = null,
    val category:  String?   = null,
    val year:      String?   = null
)
