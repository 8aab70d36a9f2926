package com.solderel.tv.screens.movies

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Like the SubtitleOffClick holder, plus a fixed index passed first. Keep the argument order matching
 * selectSubtitleTrack's parameters.
 */
internal class SubtitleTrackClick(
    private val index: Int,
    private val player: ExoPlayer,
    private val intState: MutableIntState,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val longState: MutableLongState,
) : () -> Any? {
    override fun invoke(): Any? =
        selectSubtitleTrack(index, player, intState, firstState, secondState, longState)
}
