/*
 * Returns null as every playlist's content type after reading items[index], which throws for an
 * index out of range.
 */
package com.solderel.tv.screens.tvguide

import com.solderel.tv.data.model.PlaylistData

internal class GuidePlaylistItemContentType(
    private val items: List<PlaylistData>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
