/*
 * Maps a list index to its item's key using the given function.
 */
package com.solderel.tv.screens.movies

private class MoviesListItemsKeyFn(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
