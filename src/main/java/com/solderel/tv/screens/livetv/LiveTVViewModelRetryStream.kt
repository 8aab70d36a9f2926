/*
 * Restarts playback of a channel by first clearing the player URL, error and buffering flag, then
 * setting the URL again after a short delay.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun LiveTVViewModel.retryStream(ch: Channel) {
        _uiState.update {
            it.copy(
                playerError       = null,
                playerIsBuffering = false,
                playerUrl         = null          // reset first
            )
        }
        viewModelScope.launch {
            // The URL is set in a later step, so the state goes from null back to the URL even
            // when that URL matches the old one.
            delay(50)
            _uiState.update { it.copy(playerUrl = ch.url) }
        }
    }
