/*
 * Fills Compose state holders with movie metadata from TMDB and, when vodId is set, the provider,
 * using sibling coroutines. Most fields are written only while still empty, so the first source to
 * finish usually wins them.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads TMDB details and, for Xtream VOD entries, the provider's own details in parallel;
// only the TMDB job is awaited.
internal suspend fun CoroutineScope.loadMovieDetails(
    movie: Movie,
    vmHelper: MoviesViewModelHelper,
    description: androidx.compose.runtime.MutableState<String?>,
    director: androidx.compose.runtime.MutableState<String?>,
    tmdbCast: androidx.compose.runtime.MutableState<List<CastMember>>,
    genre: androidx.compose.runtime.MutableState<String?>,
    backdropUrl: androidx.compose.runtime.MutableState<String?>,
    trailerUrl: androidx.compose.runtime.MutableState<String?>,
    tmdbRating: androidx.compose.runtime.MutableState<String?>,
    tmdbPosterUrl: androidx.compose.runtime.MutableState<String?>,
) {
    val tmdbJob =
        launch {
            val data = vmHelper.loadTmdb(movie)
            data.overview?.takeIf { it.isNotBlank() }?.let { if (description.value.isNullOrBlank()) description.value = it }
            data.director?.takeIf { it.isNotBlank() }?.let { if (director.value.isNullOrBlank()) director.value = it }
            // TMDB cast overwrites any existing cast, including the provider's; an empty list
            // leaves it unchanged.
            if (data.cast.isNotEmpty()) {
                tmdbCast.value = data.cast
            }
            data.genre?.takeIf { it.isNotBlank() }?.let { if (genre.value.isNullOrBlank()) genre.value = it }
            // Backdrop and rating check only for null, so an already stored empty string is kept.
            data.backdrop?.let { if (backdropUrl.value == null) backdropUrl.value = it }
            data.trailerUrl?.let { trailerUrl.value = it }
            data.rating?.let { if (tmdbRating.value == null) tmdbRating.value = it }
        }
    if (movie.vodId != null) {
        launch {
            val data = vmHelper.loadXtream(movie)
            // The provider's overview always replaces the description.
            data.overview?.takeIf { it.isNotBlank() }?.let { description.value = it }
            data.director?.takeIf { it.isNotBlank() }?.let { if (director.value.isNullOrBlank()) director.value = it }
            // If this cast lands first, a later nonempty TMDB cast still replaces it.
            if (data.cast.isNotEmpty() && tmdbCast.value.isEmpty()) tmdbCast.value = data.cast
            data.backdrop?.takeIf { it.isNotBlank() }?.let { if (backdropUrl.value == null) backdropUrl.value = it }
            data.poster?.takeIf { it.isNotBlank() }?.let { if (tmdbPosterUrl.value == null) tmdbPosterUrl.value = it }
        }
    }
    // The caller resumes once the TMDB data is applied, while the provider coroutine may still be
    // running and writing state afterwards.
    tmdbJob.join()
}
