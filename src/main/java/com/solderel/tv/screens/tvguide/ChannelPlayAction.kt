/*
 * Wraps a nullable channel callback as a no-argument action that plays the bound channel, or does
 * nothing when the callback is null.
 */
package com.solderel.tv.screens.tvguide

import com.solderel.tv.data.model.Channel

private class ChannelPlayAction(
    private val onPlayChannel: ((Channel) -> Unit)?,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        onPlayChannel?.invoke(channel)
    }
}
