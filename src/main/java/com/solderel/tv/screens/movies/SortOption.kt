/*
 * A sort choice with its stored value, shown label and a deletable flag.
 */
package com.solderel.tv.screens.movies

data class SortOption(
    val value: String,
    val label: String,
    val deletable: Boolean = false
)
