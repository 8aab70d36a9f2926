/*
 * Renders one checkbox row of a lazy playlist list for choosing which playlists to merge. It reads
 * the shared mergeIndices list to decide whether the row is checked and whether it is first. It
 * remembers a toggle that rewrites that list and passes everything to CheckPlaylistRow.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.ui.theme.KenanColors

class CheckPlaylistItem(
    private val items: List<PlaylistData>,
    private val colors: KenanColors,
    private val mergeIndices: MutableState<List<Int>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Compose change flags: scope in the low bits, index in bits 4..6
        var dirty = changed
        if ((changed and 0xe) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When this flag check passes and the composer is skipping, the row keeps its last
        // composition and nothing below runs.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val playlist: PlaylistData = items[index]
        composer.startReplaceableGroup(-2065574180)
        val isChecked: Boolean = (index in mergeIndices.value)
        // Unnamed playlists get a one-based label, so index 0 shows as "Playlist 1".
        val name: String = playlist.name ?: "Playlist ${index + 1}"
        val user: String? =
            if (!playlist.xtreamUsername.isNullOrBlank() && playlist.type == "xtream") playlist.xtreamUsername else null
        // With an empty list, the fallback 0 makes row 0 first; since additions are kept sorted,
        // [2, 5] marks row 2 first.
        val first_or_null = mergeIndices.value.firstOrNull() ?: 0
        val isFirst: Boolean = index == first_or_null
        composer.startReplaceableGroup(210485122)
        // The toggle is rebuilt when isChecked or index changes, because the lambda captures both.
        val invalid = composer.changed(isChecked) or
            ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            // The lambda reads mergeIndices when clicked; checking adds, dedupes and sorts the
            // index, so [1, 3] plus 2 gives [1, 2, 3].
            remembered = {
                val newIndices = if (isChecked) {
                    // Unchecking the only selected row leaves the list unchanged, so the last
                    // selection stays.
                    if (mergeIndices.value.size > 1) {
                        mergeIndices.value.filter { it != index }
                    } else {
                        mergeIndices.value
                    }
                } else {
                    (mergeIndices.value + index).distinct().sorted()
                }
                mergeIndices.value = newIndices
            }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onToggle: () -> Unit = remembered as () -> Unit
        composer.endReplaceableGroup()
        CheckPlaylistRow(
            name = name,
            user = user,
            isChecked = isChecked,
            colors = colors,
            isFirst = isFirst,
            onToggle = onToggle,
            composer,
            0,
        )
        composer.endReplaceableGroup()
    }
}
