/*
 * Maps DPAD up/down and the remote's CHANNEL_UP/CHANNEL_DOWN keycodes onto onChUp and onChDown,
 * and consumes the event. Any other key returns false so other handlers still receive it.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Channel up/down on key release while neither the controls nor the channel list are shown.
internal class FullscreenOverlayKeyHandler(
    private val uiState: LiveTVUiState,
    private val onChUp: () -> Unit,
    private val onChDown: () -> Unit,
    private val showControls: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
    // These checks run before the event type is tested, so while the list or controls are up every
    // key passes through unhandled.
    if (uiState.fsShowChannelList) return false
    if (showControls.value) return false
    val ne = ev.nativeKeyEvent
    if (ev.type != KeyEventType.KeyUp) return false
    return when {
        ev.key == Key.DirectionUp || ne.keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_UP -> { onChUp(); true }
        ev.key == Key.DirectionDown || ne.keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> { onChDown(); true }
        else -> false
    }
}
}
