/*
 * Orders categories alphabetically ignoring case, for example "news" before "Sports".
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.CatItem
import kotlin.comparisons.compareValues

/**
 * From [LiveTVViewModel.sortCatItemsBy]. Case-insensitive name sort.
 */
class SortCatItemsByName : Comparator<CatItem> {
    override fun compare(first: CatItem, second: CatItem): Int {
        // Lowercasing both names first makes "Abc" and "abc" compare equal, returning 0.
        return compareValues(first.name.lowercase(), second.name.lowercase())
    }
}
