/*
 * Decoration wrapper for the category search field that shows a muted placeholder while the query
 * is empty. The wrapped field is always composed after the placeholder, so the placeholder never
 * replaces the input.
 */
package com.solderel.tv.screens.series

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.KenanColors

@Composable
internal fun SeriesCategorySearchHint(
    catSearch: String,
    t: (String) -> String,
    colors: KenanColors,
    inner: @Composable () -> Unit
) {
    if (catSearch.isEmpty()) {
        Text(t("movies.searchCategories"), color = colors.textMuted, fontSize = 12.sp)
    }
    inner()
}
