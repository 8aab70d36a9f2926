/*
 * A key function that returns null for every item it gets.
 */
package com.solderel.tv.screens.movies

private object MoviesListItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
