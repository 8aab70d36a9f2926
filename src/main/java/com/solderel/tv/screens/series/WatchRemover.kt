/*
 * Forwards a series id to the view model for removal from the watch list.
 */
package com.solderel.tv.screens.series

internal class WatchRemover(private val vm: SeriesViewModel) : (String) -> Unit {
    override fun invoke(seriesId: String) {
        vm.removeFromWatch(seriesId)
    }
}
