/*
 * Points the player at a channel picked from global search after a 300 ms delay, the same timing
 * as selectChannelUpdateUrl. Only playerUrl changes.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun LiveTVViewModel.selectFromGlobalSearchUpdateUrl(channel: Channel) {
        viewModelScope.launch {
            delay(300)
            _uiState.update {
                it.copy(
                    playerUrl = channel.url,
                )
            }
        }
    }
