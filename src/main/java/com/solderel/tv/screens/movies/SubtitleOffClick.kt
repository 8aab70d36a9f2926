package com.solderel.tv.screens.movies

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Binds the player and four state holders now, so selectSubtitleOff runs later with exactly these
 * references.
 */
internal class SubtitleOffClick(
    private val player: ExoPlayer,
    private val intState: MutableIntState,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val longState: MutableLongState,
) : () -> Any? {
    override fun invoke(): Any? =
        selectSubtitleOff(player, intState, firstState, secondState, longState)
}
