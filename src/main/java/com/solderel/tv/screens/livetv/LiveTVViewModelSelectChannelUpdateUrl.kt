/*
 * Sets the player URL to the selected channel's URL after a 300 ms delay. It runs in a coroutine,
 * so the caller returns at once.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun LiveTVViewModel.selectChannelUpdateUrl(channel: Channel) {
        viewModelScope.launch {
            delay(300)
            _uiState.update {
                it.copy(
                    playerUrl = channel.url
                )
            }
        }
    }
