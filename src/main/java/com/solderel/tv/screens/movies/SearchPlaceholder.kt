/*
 * Builds the decoration for the toolbar search field. It shows a muted localized hint while the
 * query is empty, then always draws the field's own content.
 */
package com.solderel.tv.screens.movies

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.solderel.tv.ui.theme.KenanColors

@Composable
private fun SearchPlaceholder(
    searchQuery: String,
    t: (String) -> String,
    colors: KenanColors,
    inner: @Composable () -> Unit
) {
    if (searchQuery.isEmpty()) {
        Text(
            t("movies.searchContent"),
            color = colors.textMuted,
            fontSize = 14.sp
        )
    }
    // inner must run on every call, hint or not, or the typed text and cursor would not appear.
    inner()
}

/** Decoration box of the toolbar search field: the hint from [SearchPlaceholder], then the field. */
internal fun movieToolbarSearchDecoration(
    searchQuery: String,
    t: (String) -> String,
    colors: KenanColors,
): @Composable (@Composable () -> Unit) -> Unit = { inner -> SearchPlaceholder(searchQuery, t, colors, inner) }
