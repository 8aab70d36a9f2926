package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.launch

/**
 * Returns at once. The EPG fetch runs in viewModelScope and is cancelled with it.
 */
private fun LiveTVViewModel.switchChannelImmediate(ch: Channel) {
    // EPG for the new channel is fetched in the background by fetchEpg()
    viewModelScope.launch { fetchEpg(ch) }
}
