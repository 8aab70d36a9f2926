package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel

/** Switches to the channel immediately. */
private fun LiveTVViewModel.switchChannelFromFullscreen(ch: Channel) {
    switchChannelImmediate(ch, 0)
}
