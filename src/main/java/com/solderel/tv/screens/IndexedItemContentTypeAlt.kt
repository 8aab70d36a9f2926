/*
 * Returns null as the content type for any index, after indexing items, which throws when out of
 * range.
 */
package com.solderel.tv.screens

class IndexedItemContentTypeAlt<T>(
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
