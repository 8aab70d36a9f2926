/*
 * Reloads the channel list by launching loadChannels in the view model's coroutine scope.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun LiveTVViewModel.retry() { viewModelScope.launch { loadChannels() } }
