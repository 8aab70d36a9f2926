/*
 * Forwards each search text change to the view model's query.
 */
package com.solderel.tv.screens.series

internal class SearchQueryUpdater(private val vm: SeriesViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        vm.setSearchQuery(query)
    }
}
