/*
 * Turns a row index into a lazy-list key by calling key(index, items[index]).
 */
package com.solderel.tv.screens

class ManageCategoriesItemKey(private val key: (Int, String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
