/*
 * Passes each typed global-search value straight to the view model, unchanged.
 */
package com.solderel.tv.screens.livetv

/** Global search query. */
internal class SetGlobalSearch(private val viewModel: LiveTVViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setGlobalSearch(value)
    }
}
