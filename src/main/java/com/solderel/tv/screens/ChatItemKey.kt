/*
 * Maps a list index to its element's key through the given function.
 */
package com.solderel.tv.screens

class ChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
