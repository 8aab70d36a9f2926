package com.solderel.tv.screens.movies

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Like the Lambda20 holder, plus a fixed index passed first. Keep the argument order matching
 * screenLambda21's parameters.
 */
internal class MoviesScreenSyntheticLambda21(
    private val index: Int,
    private val player: ExoPlayer,
    private val intState: MutableIntState,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val longState: MutableLongState,
) : () -> Any? {
    override fun invoke(): Any? =
        screenLambda21(index, player, intState, firstState, secondState, longState)
}
