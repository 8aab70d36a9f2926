/*
 * No-argument callback that sets the view model's showContentSort flag.
 */
package com.solderel.tv.screens.series

internal class ShowContentSortAction(private val vm: SeriesViewModel) : () -> Unit {
    override fun invoke() {
        vm.showContentSort = true
    }
}
