/*
 * Renders one selectable row of a lazy playlist list. The row is marked active when its index is
 * in activeIndices, and that active state is hidden while playlists are merged. It remembers a
 * click handler that activates just this playlist and then dismisses.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.ui.theme.KenanColors

class RadioPlaylistItem(
    private val items: List<PlaylistData>,
    private val activeIndices: List<Int>,
    private val isMerged: Boolean,
    private val colors: KenanColors,
    private val onActivate: (List<Int>) -> Unit,
    private val onDismiss: () -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Compose change flags: scope in the low bits, index in bits 4..6
        var dirty = changed
        if ((changed and 0xe) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val playlist: PlaylistData = items[index]
        composer.startReplaceableGroup(-2072149125)
        val active: Boolean = (index in activeIndices)
        val name: String = playlist.name ?: "Playlist ${index + 1}"
        // A user is shown only for xtream playlists that have a non-blank username.
        val user: String? =
            if (!playlist.xtreamUsername.isNullOrBlank() && playlist.type == "xtream") playlist.xtreamUsername else null
        // While merged, no row shows as active even if its index is listed.
        val currentIsActive: Boolean = active && !isMerged
        composer.startReplaceableGroup(210271539)
        // The click lambda captures isMerged, onActivate, index and onDismiss, so a change to any
        // of them rebuilds it.
        val invalid = composer.changed(isMerged) or composer.changed(onActivate) or
            ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32) or
            composer.changed(onDismiss)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = {
                if (!isMerged) {
                    onActivate(listOf(index))
                    onDismiss()
                }
            }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick: () -> Unit = remembered as () -> Unit
        composer.endReplaceableGroup()
        RadioPlaylistRow(
            name = name,
            user = user,
            active = active,
            isMerged = isMerged,
            colors = colors,
            isActive = currentIsActive,
            onClick = onClick,
            composer,
            0,
            0,
        )
        composer.endReplaceableGroup()
    }
}
