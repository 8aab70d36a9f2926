/*
 * Publishes category data that was loaded earlier into Compose state. It holds the live, movie and
 * series category lists and hidden sets as plain values, and when invoked it copies each one into
 * its matching MutableState, which triggers recomposition of the UI that reads them.
 */
package com.solderel.tv.screens

internal class ManageCategoriesLoadPlaylistAction(private val liveHidden: Set<String>, private val liveCats: List<String>, private val movieCats: List<String>, private val seriesCats: List<String>, private val movieHidden: Set<String>, private val seriesHidden: Set<String>, private val liveHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val liveCatsState: androidx.compose.runtime.MutableState<List<String>>, private val movieCatsState: androidx.compose.runtime.MutableState<List<String>>, private val seriesCatsState: androidx.compose.runtime.MutableState<List<String>>, private val movieHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val seriesHiddenState: androidx.compose.runtime.MutableState<Set<String>>) {
    /**
     * Marked suspend but makes no suspending call. Each assignment replaces the whole list or set
     * rather than changing it in place, and the writes run in a fixed order: live hidden, then all
     * three category lists, then movie and series hidden.
     */
    suspend operator fun invoke() {
        liveHiddenState.value = liveHidden
        liveCatsState.value = liveCats
        movieCatsState.value = movieCats
        seriesCatsState.value = seriesCats
        movieHiddenState.value = movieHidden
        seriesHiddenState.value = seriesHidden
    }
}
