package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.CatItem

import java.util.Comparator

/** Orders categories by name, case-insensitively, from Z to A. */
internal val CatNameDescendingComparator = Comparator<CatItem> { left, right ->
    right.name.lowercase().compareTo(left.name.lowercase())
}
