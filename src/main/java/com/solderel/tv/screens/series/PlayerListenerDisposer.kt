/*
 * Unregisters the episode listener from the player when the effect is disposed.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposer(
    private val exoPlayer: ExoPlayer,
    private val listener: EpisodePlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
