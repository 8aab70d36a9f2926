/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package com.solderel.tv.screens.series

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(it: Int): Any? = contentType(items[it])
}
