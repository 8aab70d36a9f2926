/*
 * Fetches the movies for one M3U playlist by delegating to fetchM3UMovies.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.model.PlaylistData

internal suspend fun MoviesViewModel.fetchM3UMoviesFor(playlist: PlaylistData): List<Movie> =
    fetchM3UMovies(playlist)
