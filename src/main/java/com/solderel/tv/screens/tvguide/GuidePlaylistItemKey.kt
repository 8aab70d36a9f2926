/*
 * Gives each lazy-list index a non-null key by passing the index and its playlist to key.
 */
package com.solderel.tv.screens.tvguide

import com.solderel.tv.data.model.PlaylistData

internal class GuidePlaylistItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<PlaylistData>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
