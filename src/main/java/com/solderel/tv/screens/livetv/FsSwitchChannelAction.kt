/*
 * Passes the channel with its fsChannels index by id, using 0 when not found.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel

/** Switches to the channel immediately. */
internal fun LiveTVViewModel.fsSwitchChannelOnMain(ch: Channel) {
    switchChannelImmediate(ch, _uiState.value.fsChannels.indexOfFirst { it.id == ch.id }.coerceAtLeast(0))
}
