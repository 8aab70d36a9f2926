/*
 * Gives each index a key by passing the index and its item to key.
 */
package com.solderel.tv.screens.tvguide

private class ChannelItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
