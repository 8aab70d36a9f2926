/*
 * Access-ordered map of EPG entries that evicts its least recently used key beyond 20.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.EpgEntry

internal class EpgCache :
    LinkedHashMap<String, List<EpgEntry>>(24, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<EpgEntry>>?): Boolean =
        size > 20
}
