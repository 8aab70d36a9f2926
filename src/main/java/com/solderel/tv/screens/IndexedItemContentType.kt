package com.solderel.tv.screens

private class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(it: Int): Any? {
        // Still throws for an out-of-range index, though the item is ignored.
        items[it]
        return null
    }
}
