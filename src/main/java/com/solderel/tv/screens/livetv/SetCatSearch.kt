/*
 * Binds the view model's category-search setter as a (String) -> Unit callback.
 */
package com.solderel.tv.screens.livetv

/** Category search query. */
internal class SetCatSearch(private val viewModel: LiveTVViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setCatSearch(value)
    }
}
