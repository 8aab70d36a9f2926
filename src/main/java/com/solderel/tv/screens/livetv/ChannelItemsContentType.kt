/*
 * Returns null for every index, so every channel row shares one content type.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel

internal class ChannelItemsContentType(
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
