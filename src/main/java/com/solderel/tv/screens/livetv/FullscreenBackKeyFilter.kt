/*
 * While fullscreen, swallows every key event except BACK.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/** Consume every key except BACK while fullscreen. */
internal class FullscreenBackKeyFilter(private val uiState: State<LiveTVUiState>) : (KeyEvent) -> Boolean {
    /**
     * State is read per event, so leaving fullscreen lets all keys through again.
     */
    override fun invoke(event: KeyEvent): Boolean =
        uiState.value.isFullscreen && event.key != Key.Back
}
