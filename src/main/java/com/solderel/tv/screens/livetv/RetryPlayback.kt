package com.solderel.tv.screens.livetv

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

/** After a player error, waits two seconds, then prepares the player again and resumes playback. */
internal suspend fun retryPlayback(exoPlayer: ExoPlayer) {
    // Cancelling the calling coroutine during this delay ends the function, so no retry happens.
    delay(2000L)
    // After an error the player sits idle, and setting playWhenReady alone would not restart it.
    exoPlayer.prepare()
    exoPlayer.playWhenReady = true
}
