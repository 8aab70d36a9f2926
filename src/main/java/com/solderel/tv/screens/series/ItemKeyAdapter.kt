/*
 * Maps a list index to a key by applying key to that item.
 */
package com.solderel.tv.screens.series

private class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(it: Int): Any? = key(items[it])
}
