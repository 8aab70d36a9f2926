/*
 * Wraps the Parental Control tile. A press first writes "parental" into the shared
 * settingsLastFocused marker, then calls the caller's onParentalControl. The tile gets this
 * wrapper in place of the raw callback.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.ui.theme.KenanColors

/** Parental Control tile (LazyListScope.item lambda). */
internal class ParentalTileItem(
    private val requester: FocusRequester,
    private val onParentalControl: () -> Unit,
    private val colors: KenanColors,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Rebuilt only when onParentalControl changes, so the wrapper always calls the current
        // handler.
        val onParentalControlSettings = remember(onParentalControl) {
            {
                settingsLastFocused = "parental"
                onParentalControl()
            }
        }
        ParentalControlTile(
            requester = requester,
            onParentalControl = onParentalControlSettings,
            colors = colors,
        )
    }
}
