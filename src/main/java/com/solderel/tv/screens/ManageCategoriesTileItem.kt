/*
 * Wraps the Manage Categories tile. A press first writes "manageCat" into the shared
 * settingsLastFocused marker, then runs the caller's onManageCategories. The tile receives this
 * wrapper instead of the raw callback.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.ui.theme.KenanColors

/** Manage Categories tile (LazyListScope.item lambda). */
internal class ManageCategoriesTileItem(
    private val requester: FocusRequester,
    private val onManageCategories: () -> Unit,
    private val colors: KenanColors,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on onManageCategories, so passing a different callback builds a new wrapper
        // instead of keeping one that calls the old handler.
        val onCategoriesSettings = remember(onManageCategories) {
            {
                settingsLastFocused = "manageCat"
                onManageCategories()
            }
        }
        ManageCategoriesTile(
            requester = requester,
            onCategoriesSettings = onCategoriesSettings,
            colors = colors,
        )
    }
}
