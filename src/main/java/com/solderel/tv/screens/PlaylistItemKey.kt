/*
 * Turns a key function of index and item into an index-only lookup.
 */
package com.solderel.tv.screens

class PlaylistItemKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
