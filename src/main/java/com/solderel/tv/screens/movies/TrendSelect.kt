/*
 * Selects a trend movie, always tagging it with the fixed category "trendfilme".
 */
package com.solderel.tv.screens.movies

class TrendSelect(
    val onSelectMovie: (Movie, String) -> Unit,
) : (Movie) -> Unit {

    override fun invoke(movie: Movie) {
        onSelectMovie(movie, "trendfilme")
    }
}
