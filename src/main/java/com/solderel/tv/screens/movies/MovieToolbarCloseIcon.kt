/*
 * Draws a muted ✕ glyph as the content of a box for a toolbar close control, with the color taken
 * from the theme colors given at construction.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.solderel.tv.ui.theme.KenanColors

class MovieToolbarCloseIcon(
    val colors: KenanColors,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // fillMaxSize makes the text take the whole box, then wrapContentSize centers the glyph
        // inside that space.
        Text(
            text = "✕",
            modifier = Modifier.fillMaxSize().wrapContentSize(),
            color = colors.textMuted,
            fontSize = 16.sp,
        )
    }
}
