package com.solderel.tv.screens

// Orders entries by savedAt, newest first.
class WatchEntryDescendingComparator : Comparator<WatchEntry> {
    override fun compare(
        first: WatchEntry,
        second: WatchEntry
    ): Int {
        // The arguments are swapped to reverse the order. Equal savedAt values compare as zero.
        return compareValues(second.savedAt, first.savedAt)
    }
}
