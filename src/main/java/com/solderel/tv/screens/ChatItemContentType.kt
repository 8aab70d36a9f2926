/*
 * Maps a list index to its element's content type through the given function.
 */
package com.solderel.tv.screens

class ChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
