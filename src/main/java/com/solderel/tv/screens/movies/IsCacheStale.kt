/*
 * Reports whether the disk cache stored under the given key is stale.
 */
package com.solderel.tv.screens.movies

internal fun MoviesViewModel.isCacheStale(cacheKey: String): Boolean = isDiskCacheStale(cacheKey)
