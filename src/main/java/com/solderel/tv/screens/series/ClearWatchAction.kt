/*
 * Zero-argument callback that asks the view model to clear every watch entry.
 */
package com.solderel.tv.screens.series

internal class ClearWatchAction(private val vm: SeriesViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearAllWatch()
    }
}
