/*
 * Builds the key for a list index by passing the index and its channel to the supplied key
 * function.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel

internal class ChannelItemsKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
