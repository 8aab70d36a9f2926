package com.solderel.tv.screens.movies

/** Sortiert nach Rating absteigend für den jsonArray-Pfad. */
internal class TrendingJsonArrayRatingComparator : Comparator<Movie> {
    /**
     * Comparing b to a gives descending order; unparsable ratings count as 0.
     */
    override fun compare(a: Movie, b: Movie): Int =
        (b.rating?.toFloatOrNull() ?: 0f).compareTo(a.rating?.toFloatOrNull() ?: 0f)
}
