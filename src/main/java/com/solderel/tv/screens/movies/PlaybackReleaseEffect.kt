/*
 * Stops and releases the player when its Compose effect is disposed, then saves the stop point in
 * seconds if the movie was only partly watched.
 */
package com.solderel.tv.screens.movies

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.solderel.tv.data.storage.AppPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PlaybackReleaseEffect(
    private val exoPlayer: ExoPlayer,
    private val prefs: AppPreferences,
    private val movie: Movie
) : DisposableEffectResult {
    override fun dispose() {
        val pos = exoPlayer.currentPosition / 1000
        val dur = exoPlayer.duration.takeIf { it > 0 }?.div(1000) ?: 0L
        exoPlayer.stop()
        exoPlayer.release()
        // Save where they left off
        if (dur > 10 && pos >= 30 && pos.toFloat() / dur < 0.95f) {
            // Example: stopping a 600 s movie at 120 s gives 0.2, so it is saved; stopping at 580
            // s gives about 0.97, so it is not.
            CoroutineScope(Dispatchers.IO).launch {
                prefs.savePlaybackProgress(movie.id, pos, dur, "movie", movie.name)
            }
        }
    }
}
