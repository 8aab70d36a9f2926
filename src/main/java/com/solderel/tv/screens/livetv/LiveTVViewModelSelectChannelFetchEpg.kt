/*
 * Fetches the EPG for a selected channel inside the view model's coroutine scope.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.launch

fun LiveTVViewModel.selectChannelFetchEpg(channel: Channel) {
        viewModelScope.launch { fetchEpg(channel) }
    }
