package com.solderel.tv.screens

// Maps an index to the key of the item at that position.
private class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(it: Int): Any = key(it, items[it])
}
