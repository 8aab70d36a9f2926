/*
 * Maps each upstream value into a MoviePageKey by collecting upstream through
 * MoviePageKeyFlowCollector, created anew for each collect call.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MoviePageKeyFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: MoviesViewModel
) : Flow<MoviesViewModel.MoviePageKey> {
    override suspend fun collect(collector: FlowCollector<MoviesViewModel.MoviePageKey>) {
        upstream.collect(MoviePageKeyFlowCollector(collector, viewModel))
    }
}
