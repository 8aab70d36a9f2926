package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.CatItem

import java.util.Comparator

/** Orders categories by channel count, largest first. */
internal val CatCountDescendingComparator = Comparator<CatItem> { left, right ->
    right.count.compareTo(left.count)
}
