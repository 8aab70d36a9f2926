package com.solderel.tv.screens

class ManageCategoriesItemType(private val items: List<String>) : (Int) -> Any? {
    // Rows carry no content type
    override fun invoke(i: Int): Any? {
        // Reading items[i] still throws for an index outside the list.
        items[i]
        return null
    }
}
