/*
 * A callback that sets the view model's show-content-sort flag to true.
 */
package com.solderel.tv.screens.movies

internal class ShowContentSortAction(private val vm: MoviesViewModel) : () -> Unit {
    override fun invoke() = vm.setShowContentSort(true)
}
