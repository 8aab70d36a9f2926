package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.update

/**
 * Observes the EPG shift preference.
 */
private suspend fun LiveTVViewModel.observeEpgShift() {
    // The emitted shift value is ignored; only the focused channel is refreshed here.
    prefs.epgShiftFlow.collect { _ ->
        // When user changes EPG shift, re-fetch EPG for the focused channel
        val focusedCh = _uiState.value.focusChannel
        if (focusedCh != null) {
            // Channels without an EPG key are skipped; return@collect ends only this emission, and
            // collecting continues.
            val key = focusedCh.epgId ?: return@collect
            epgCache.remove(key)  // clear cache for this channel
            val epg = getChannelEpg(focusedCh)
            _uiState.update { it.copy(localEpgMap = it.localEpgMap + (key to epg)) }
        }
    }
}
