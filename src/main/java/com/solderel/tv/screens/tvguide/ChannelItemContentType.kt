/*
 * Returns a null content type for every index after reading items[index], which throws for an
 * index out of range.
 */
package com.solderel.tv.screens.tvguide

private class ChannelItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
