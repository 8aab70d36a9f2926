/*
 * Fetches trending movies from the given URL by passing it to fetchTrendingFromUrl.
 */
package com.solderel.tv.screens.movies

internal suspend fun MoviesViewModel.fetchDirectTrending(url: String): List<Movie> = fetchTrendingFromUrl(url)
