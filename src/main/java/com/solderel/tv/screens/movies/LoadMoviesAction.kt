/*
 * Wraps the view model's movie load as a no-argument callback object.
 */
package com.solderel.tv.screens.movies

internal class LoadMoviesAction(private val viewModel: MoviesViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMovies()
}
