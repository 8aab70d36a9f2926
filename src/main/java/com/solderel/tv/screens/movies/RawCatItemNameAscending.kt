/*
 * Orders category items in ascending order of the view model's norm of each name.
 */
package com.solderel.tv.screens.movies

class RawCatItemNameAscending<T>(private val model: MoviesViewModel) : Comparator<RawCatItem> {

    override fun compare(a: RawCatItem, b: RawCatItem): Int = compareValues(model.norm(a.name), model.norm(b.name))

}
