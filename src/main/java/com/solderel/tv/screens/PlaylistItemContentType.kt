/*
 * Maps a list index to a content type: in-range indexes give null, others throw.
 */
package com.solderel.tv.screens

class PlaylistItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
