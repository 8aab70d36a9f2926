/*
 * Loads the series disk cache stored under the given key and returns its result.
 */
package com.solderel.tv.screens.series

internal fun SeriesViewModel.loadInitialDiskCache(dKey: String) = loadSeriesDiskCache(dKey)
