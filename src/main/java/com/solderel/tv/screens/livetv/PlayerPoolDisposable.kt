package com.solderel.tv.screens.livetv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.exoplayer.ExoPlayer

/** DisposableEffect result: stops and releases ALL players in the snapshot map, then clears it. */
internal class PlayerPoolDisposable(
    private val playerPool: SnapshotStateMap<*, ExoPlayer>
) : DisposableEffectResult {
    override fun dispose() {
        playerPool.values.forEach { player ->
            player.stop()
            player.clearMediaItems()
            player.release()
        }
        // Cleared only after every player is released, so the map never holds a released player.
        playerPool.clear()
    }
}
