package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Returns at once. The EPG fetch runs in viewModelScope and is cancelled with it.
 */
internal fun LiveTVViewModel.switchChannelImmediate(ch: Channel, idx: Int) {
    // Zapping: the player gets the new URL at once, without the preview's 300 ms delay.
    _uiState.update {
        it.copy(selectedChannel = ch, playerUrl = ch.url, playerError = null, playerIsBuffering = true,
            epgData = emptyList(), fsCurrentIdx = idx)
    }
    // EPG for the new channel is fetched in the background by fetchEpg()
    viewModelScope.launch { fetchEpg(ch) }
}
