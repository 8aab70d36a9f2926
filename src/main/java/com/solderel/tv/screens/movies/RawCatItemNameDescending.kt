/*
 * Orders category items by the normed name in reverse, by swapping the arguments.
 */
package com.solderel.tv.screens.movies

class RawCatItemNameDescending<T>(private val model: MoviesViewModel) : Comparator<RawCatItem> {

    override fun compare(a: RawCatItem, b: RawCatItem): Int = compareValues(model.norm(b.name), model.norm(a.name))

}
