/*
 * Three optional counts, each null when the caller leaves it out.
 */
package com.solderel.tv.screens

data class ContentCounts(
    val channels: Int? = null,
    val movies: Int? = null,
    val series: Int? = null,
)
