package com.solderel.tv.screens.movies

import com.solderel.tv.data.model.XtreamCategory
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * App-weiter Kanal für den zuletzt geladenen Filmkatalog und die Xtream-Kategorien.
 * Each flow replays its latest value to new collectors.
 */
object MovieCatalogBus {
    private val _movies = MutableSharedFlow<List<Movie>>(replay = 1)
    private val _categories = MutableSharedFlow<List<XtreamCategory>>(replay = 1)
    val movies: SharedFlow<List<Movie>> = _movies
    val categories: SharedFlow<List<XtreamCategory>> = _categories

    suspend fun publish(list: List<Movie>) = _movies.emit(list)
    suspend fun publishCategories(cats: List<XtreamCategory>) = _categories.emit(cats)
}
