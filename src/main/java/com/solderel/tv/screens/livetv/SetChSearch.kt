/*
 * Adapts the view model's channel-search setter into a plain String callback.
 */
package com.solderel.tv.screens.livetv

/** Channel search query. */
internal class SetChSearch(private val viewModel: LiveTVViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setChSearch(value)
    }
}
