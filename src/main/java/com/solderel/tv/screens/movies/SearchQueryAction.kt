/*
 * Passes each entered search query string on to the view model.
 */
package com.solderel.tv.screens.movies

internal class SearchQueryAction(private val viewModel: MoviesViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setSearchQuery(query)
}
