/*
 * Fetches the EPG for a channel picked from global search without blocking the caller.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.launch

fun LiveTVViewModel.selectFromGlobalSearchFetchEpg(channel: Channel) {
        viewModelScope.launch { fetchEpg(channel) }
    }
