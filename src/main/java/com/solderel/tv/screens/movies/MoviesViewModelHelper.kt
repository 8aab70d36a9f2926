package com.solderel.tv.screens.movies

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Detail-page access to the TMDB and Xtream lookups of the activity's MoviesViewModel, the same
 * instance MoviesScreen uses. The context must be the activity.
 */
class MoviesViewModelHelper(context: Context) {
    private val vm = ViewModelProvider(context as ViewModelStoreOwner)[MoviesViewModel::class.java]

    suspend fun loadTmdb(movie: Movie): TmdbDetail = vm.loadTmdbDetail(movie)
    suspend fun loadXtream(movie: Movie): TmdbDetail = vm.loadXtreamMovieInfo(movie)
}
