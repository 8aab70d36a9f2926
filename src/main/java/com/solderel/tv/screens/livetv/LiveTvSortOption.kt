package com.solderel.tv.screens.livetv

/** A sort option with its value, display label and whether it can be deleted. */
data class LiveTvSortOption(
    val value: String,
    val label: String,
    val deletable: Boolean = false,
)
