package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.CatItem
import kotlin.comparisons.compareValues

/**
 * From [LiveTVViewModel.sortCatItemsBy]. Orders categories by the index of
 * their name in [nameToIdx]; names without an index sort last.
 */
class SortCatItemsByIndex(
    private val nameToIdx: Map<String, Int>,
) : Comparator<CatItem> {
    override fun compare(first: CatItem, second: CatItem): Int {
        // Unindexed names get Int.MAX_VALUE, so they sort after indexed ones and tie with each
        // other.
        val ia = nameToIdx[first.name] ?: Int.MAX_VALUE
        val ib = nameToIdx[second.name] ?: Int.MAX_VALUE
        // compareValues avoids the overflow that ia - ib would hit with Int.MAX_VALUE.
        return compareValues(ia, ib)
    }
}
