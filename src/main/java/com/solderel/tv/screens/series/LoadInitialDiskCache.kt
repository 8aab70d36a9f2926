package com.solderel.tv.screens.series

/**
 * Passes dKey unchanged to loadSeriesDiskCache and returns its result.
 */
private fun SeriesViewModel.loadInitialDiskCache(dKey: String) = loadSeriesDiskCache(dKey)
