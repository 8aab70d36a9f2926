/*
 * Derives a lazy-list item key from the index and the item at that index, using the supplied
 * function.
 */
package com.solderel.tv.screens

class IndexedItemKeyAlt<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
