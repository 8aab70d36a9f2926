package com.solderel.tv.screens.livetv

/** Dismiss the multi-view channel picker. */
internal class CloseMvPicker(private val viewModel: LiveTVViewModel) : () -> Unit {
    /**
     * Callback object with no arguments; the view model call does the work.
     */
    override fun invoke() {
        viewModel.closeMvPicker()
    }
}
