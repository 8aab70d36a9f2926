/*
 * Shows a translated show-more or show-less label in the theme's primary color, with the wording
 * chosen by a shared boolean state.
 */
package com.solderel.tv.screens.series

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.KenanColors

class DescriptionToggleLabel(
    private val translate: (String) -> String,
    private val colors: KenanColors,
    private val showFullDesc: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Reading showFullDesc.value during composition makes the label recompose whenever another
        // holder flips the shared state.
        val key = if (showFullDesc.value) "detail.showLess" else "detail.showMore"
        Text(text = translate(key), color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
