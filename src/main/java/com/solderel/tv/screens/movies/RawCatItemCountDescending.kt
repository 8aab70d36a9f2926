/*
 * Orders category items by count, largest first, by comparing b against a.
 */
package com.solderel.tv.screens.movies

class RawCatItemCountDescending<T> : Comparator<RawCatItem> {

    override fun compare(a: RawCatItem, b: RawCatItem): Int = compareValues(b.count, a.count)

}
