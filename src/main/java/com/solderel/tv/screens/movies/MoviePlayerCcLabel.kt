/*
 * Draws a bold "CC" label whose color depends on the subtitle state passed to
 * moviePlayerScreenLambda94.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.KenanColors

internal class MoviePlayerCcLabel(
    private val colors: KenanColors,
    private val currentSubtitle: MutableIntState,
) {
    /**
     * Label is a member extension, so it can only be called inside a BoxScope with this object as
     * a receiver too. It uses colors.primary whenever the call returns anything but -1, and the
     * fixed Color value otherwise.
     */
    @Composable
    fun BoxScope.Label() {
        Text(
            "CC",
            color = if (moviePlayerScreenLambda94(currentSubtitle) != -1) colors.primary else Color(0xFF1A1A1A),
            fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp
        )
    }
}
