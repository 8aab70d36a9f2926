/*
 * Collects a movie total from a flow and, only when it differs from the stored dbAllMoviesTotal,
 * writes it into the view model's state and recomputes the derived fields.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// FlowCollector: stores a changed dbAllMoviesTotal and recomputes the derived state.
internal class DbAllMoviesTotalCollector<T : Int>(private val model: MoviesViewModel) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val newTotal = value.toInt()
        val cur = model._state.value
        // An equal total, such as a repeated emission, skips both the state update and the
        // recompute.
        if (newTotal != cur.dbAllMoviesTotal) {
            model._state.update { model.recompute(it.copy(dbAllMoviesTotal = newTotal)) }
        }
    }
}
