/*
 * Orders guide entries by ascending start time in milliseconds.
 */
package com.solderel.tv.screens.tvguide

import java.util.Comparator

class GuideEpgStartComparator : Comparator<GuideEpgEntry> {
    override fun compare(o1: GuideEpgEntry, o2: GuideEpgEntry): Int =
        compareValues(o1.startMs, o2.startMs)
}
