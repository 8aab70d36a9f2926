/*
 * Orders movies by numeric rating from highest to lowest, counting missing or unparsable ratings
 * as zero.
 */
package com.solderel.tv.screens.movies

/** Sortiert nach Rating absteigend (unbekannt = 0). */
internal class TrendingArrayRatingComparator : Comparator<Movie> {
    override fun compare(a: Movie, b: Movie): Int {
        // A null or non-numeric rating such as "n/a" becomes 0f, so it sorts after any positive
        // rating.
        val ra = a.rating?.toFloatOrNull() ?: 0f
        val rb = b.rating?.toFloatOrNull() ?: 0f
        // Comparing rb against ra reverses natural order, so 8.1 sorts before 6.0.
        return rb.compareTo(ra)
    }
}
