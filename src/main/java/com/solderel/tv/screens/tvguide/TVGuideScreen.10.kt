/*
 * Renders a horizontal row of focusable chips that lets a TV user pick one of the given playlists,
 * and reports the chosen index through a callback. One focus requester per chip is kept across
 * recompositions. An effect keyed on the active index pulls focus back to that chip, and each chip
 * tracks its own focus flag to choose its border. The caller owns the active index: clicks only
 * call onSwitchPlaylist, and nothing here changes activeIndex.
 */
package com.solderel.tv.screens.tvguide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.delay

/**
 * At 0.dp, the row has no horizontal padding and only 6.dp vertically.
 */
private val SpXl = 0.dp

// Playlist switcher for the guide: a row of chips, one per playlist.
// OK selects a playlist; merely focusing a chip does not switch.
@Composable
private fun GuidePlaylistSwitcher(
    playlistsOrdered: List<PlaylistData>,
    activeIndex: Int,
    cd: KenanColors,
    onSwitchPlaylist: (Int) -> Unit
) {
    // Keyed on the count, so requesters are rebuilt only when the number of playlists changes. A
    // same-size reorder keeps them by position.
    val chipFrs = remember(playlistsOrdered.size) {
        List(playlistsOrdered.size) { FocusRequester() }
    }
    // Re-request focus on the active chip a few times after the active index changes.
    LaunchedEffect(activeIndex) {
        // Five tries 200ms apart give the lazy row about a second to compose and attach the active
        // chip. requestFocus throws if its node is not attached yet, so failures are swallowed and
        // retried. An out-of-range index such as -1 makes getOrNull return null, so no focus is
        // requested.
        repeat(5) {
            delay(200)
            try {
                chipFrs.getOrNull(activeIndex)?.requestFocus()
            } catch (_: Exception) {
            }
        }
    }
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(cd.bg1)
            .padding(horizontal = SpXl, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No item key is given, so each chip's remembered focus flag is tied to its position, not
        // to the playlist.
        itemsIndexed(playlistsOrdered) { index, playlist ->
            val isCurr = index == activeIndex
            // A requester made here is not held in chipFrs, so the focus effect cannot reach that
            // chip.
            val focusReq = chipFrs.getOrElse(index) { FocusRequester() }
            var isFocused by remember { mutableStateOf(false) }
            Surface(
                onClick = { onSwitchPlaylist(index) },
                modifier = Modifier
                    .width(112.dp)
                    .focusRequester(focusReq)
                    .onFocusChanged {
                        // Updated on every focus change so the border choice below can react to
                        // the chip's own focus.
                        isFocused = it.isFocused
                    },
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = cd.card,
                    contentColor = cd.text,
                    focusedContainerColor = cd.card,
                    focusedContentColor = cd.text,
                    pressedContainerColor = cd.card,
                    pressedContentColor = cd.text
                ),
                border = ClickableSurfaceDefaults.border(
                    border = Border(
                        BorderStroke(
                            when {
                                // Active and focused gives 3.5dp in the full live colour. Active
                                // only gives 1.5dp at alpha 0.9. Focused only gives 2.5dp at alpha
                                // 0.95. Any other chip gets 0dp and transparent, so it shows no
                                // outline.
                                isCurr && isFocused -> 3.5.dp
                                isCurr -> 1.5.dp
                                isFocused -> 2.5.dp
                                else -> 0.dp
                            },
                            when {
                                isCurr && isFocused -> cd.live
                                isCurr -> cd.live.copy(alpha = 0.9f)
                                isFocused -> cd.live.copy(alpha = 0.95f)
                                else -> Color.Transparent
                            }
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ),
                    focusedBorder = Border(
                        BorderStroke(
                            3.5.dp,
                            cd.live
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ),
                    pressedBorder = Border(
                        BorderStroke(
                            3.dp,
                            cd.live.copy(alpha = 0.95f)
                        ),
                        shape = RoundedCornerShape(8.dp)
                    )
                )
            ) {
                // A null name falls back to a 1-based label, so index 0 shows "Playlist 1". Long
                // names stay on one line and end in an ellipsis inside the 112dp chip.
                Text(
                    text = playlist.name ?: "Playlist ${index + 1}",
                    style = MaterialTheme.typography.bodySmall,
                    color = cd.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    }
}
