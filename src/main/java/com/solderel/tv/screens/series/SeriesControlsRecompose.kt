/*
 * Keeps the styling, focus and click arguments of one series controls call and, on each invoke
 * with a Composer and an Int, calls seriesControls again with them.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal class SeriesControlsRecompose(
    private val cornerRadius: androidx.compose.ui.unit.Dp,
    private val focusedColor: Color,
    private val unfocusedColor: Color,
    private val borderColor: Color?,
    private val borderWidth: androidx.compose.ui.unit.Dp,
    private val elevation: androidx.compose.ui.unit.Dp,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester,
    private val onFocus: () -> Unit,
    private val onClick: () -> Unit,
    private val onLongClick: (() -> Unit)?,
    private val content: (Boolean, Boolean, Int) -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The Int, named index here, goes in the last slot after the composer, while the three stored
     * flag integers are forwarded exactly as captured.
     */
    override fun invoke(composer: Composer, index: Int) {
        com.solderel.tv.screens.series.seriesControls(cornerRadius, focusedColor, unfocusedColor, borderColor, borderWidth, elevation, focusRequester, onFocus, onClick, onLongClick, content, changedFlags, changedFlags1, defaultFlags, composer, index)
    }
}
