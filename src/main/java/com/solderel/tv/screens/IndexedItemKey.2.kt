/*
 * Builds each lazy-list item key by passing the index and its item to the supplied key function.
 */
package com.solderel.tv.screens

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
