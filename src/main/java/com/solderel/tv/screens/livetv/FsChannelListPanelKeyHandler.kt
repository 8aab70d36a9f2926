package com.solderel.tv.screens.livetv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Fullscreen channel list search box key handler.
// DPAD CENTER/ENTER released while not editing starts search editing.
internal class FsChannelListPanelKeyHandler(
    private val searchEditing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only the release acts, so the press of the same key is not consumed here; once editing,
        // every key returns false and passes on.
        if (!searchEditing.value && ev.type == KeyEventType.KeyUp &&
            (ev.key == Key.DirectionCenter || ev.key == Key.Enter)
        ) {
            searchEditing.value = true
            return true
        }
        return false
    }
}
