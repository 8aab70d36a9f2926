/*
 * Draws a muted hint text before the inner content while catSearch is empty, and always draws the
 * inner content.
 */
package com.solderel.tv.screens.movies

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.KenanColors

internal class CategorySearchDecoration(
    private val catSearch: String,
    private val t: (String) -> String,
    private val colors: KenanColors,
) {
    // Shows a placeholder while the category search field is empty
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The hint text comes from t by key. catSearch is fixed when the object is built, so the
        // check only reflects the value passed in then.
        if (catSearch.isEmpty()) Text(t("movies.searchCategories"), color = colors.textMuted, fontSize = 12.sp)
        inner()
    }
}
