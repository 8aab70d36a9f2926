/*
 * Selects a continue-watching movie, always tagging it with the category "weiterschauen".
 */
package com.solderel.tv.screens.movies

class WatchContinueSelect(
    val onSelectMovie: (Movie, String) -> Unit,
) : (Movie) -> Unit {

    override fun invoke(movie: Movie) {
        onSelectMovie(movie, "weiterschauen")
    }
}
