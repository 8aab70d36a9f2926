/*
 * Orders category items by their index in a saved order. Names missing from the map get
 * Int.MAX_VALUE, so they sort after every saved name.
 */
package com.solderel.tv.screens.movies

class RawCatItemSavedOrder<T>(private val nameToIdx: Map<String, kotlin.Int>) : Comparator<RawCatItem> {

    override fun compare(a: RawCatItem, b: RawCatItem): Int = compareValues(
        nameToIdx[a.name] ?: Int.MAX_VALUE,
        nameToIdx[b.name] ?: Int.MAX_VALUE
    )

}
