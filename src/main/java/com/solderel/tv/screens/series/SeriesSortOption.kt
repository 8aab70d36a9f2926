/*
 * A sort value with its display label; deletable defaults to false.
 */
package com.solderel.tv.screens.series

data class SeriesSortOption(val value: String, val label: String, val deletable: Boolean = false)
