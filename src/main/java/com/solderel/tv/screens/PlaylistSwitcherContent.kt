/*
 * Draws a 400dp playlist panel with two views, chosen by the mergeState argument to Content. In
 * the normal view, tapping a row activates that one playlist. In the merge view, tapping a row
 * adds it to or removes it from a selection that is then activated as a group. The two views share
 * state only through mergeIndices and mergeMode, which are MutableState holders owned by the
 * caller: the normal view's merge row seeds mergeIndices and sets mergeMode to true, and the merge
 * view's back button sets it to false. Content reads mergeState rather than mergeMode, so the
 * caller has to pass mergeMode's value through for the view to switch.
 */
package com.solderel.tv.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CallSplit
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MergeType
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

/**
 * activeIndices and every value handed to onActivate are positions in playlists. isMerged comes
 * from the caller and changes which actions the normal view offers.
 */
class PlaylistSwitcherContent(
    private val colors: KenanColors,
    private val playlists: List<PlaylistData>,
    private val activeIndices: List<Int>,
    private val isMerged: Boolean,
    private val onActivate: (List<Int>) -> Unit,
    private val onDismiss: () -> Unit,
    private val onAddPlaylist: () -> Unit,
    private val mergeIndices: MutableState<List<Int>>,
    private val mergeMode: MutableState<Boolean>
) {
    companion object {
        /**
         * A fixed color that does not follow the theme, used for the merged-state hint and the
         * separate action.
         */
        private val ACCENT = Color(0xFFF59E0B)
    }

    @Composable
    fun AnimatedContentScope.Content(mergeState: Boolean) {
        if (!mergeState) {
            Column(
                modifier = Modifier
                    .width(400.dp)
                    .background(colors.bg1, RoundedCornerShape(20.dp))
                    .border(1.dp, colors.bg3, RoundedCornerShape(20.dp))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 18.dp)
                ) {
                    Text(I18n.t("home.switchPlaylist"), color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // When merged, the hint's {n} placeholder is replaced by the number of active
                    // playlists, so activeIndices [1, 3, 4] gives "3".
                    Text(
                        text = if (isMerged)
                            I18n.t("pl.mergeHint").replace("{n}", activeIndices.size.toString())
                        else I18n.t("pl.tapToSelect"),
                        color = if (isMerged) ACCENT else colors.textMuted,
                        fontSize = 11.sp,
                        fontWeight = if (isMerged) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.bg3))
                LazyColumn(
                    modifier = Modifier.heightIn(max = 280.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The row index is the position in playlists and is what onActivate receives.
                    // No key is given, so remembered per-item state follows list position rather
                    // than playlist identity.
                    itemsIndexed(playlists) { index, pl ->
                        val isActive = index in activeIndices
                        // One interaction source is shared by clickable and focusable, so focused
                        // becomes true when the row takes D-pad focus, not only on touch.
                        val sf = remember { MutableInteractionSource() }
                        val focused by sf.collectIsFocusedAsState()
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(when { isActive -> colors.accentDim; focused -> colors.bg3; else -> Color.Transparent })
                                .border(if (isActive || focused) 1.dp else 0.dp,
                                    when { isActive -> colors.accentGlow; focused -> colors.focusBorder; else -> Color.Transparent },
                                    RoundedCornerShape(10.dp))
                                .clickable(interactionSource = sf, indication = null) {
                                    // When merged, a tap replaces the whole merged set with this
                                    // single playlist and also calls onDismiss. When not merged,
                                    // only onActivate runs, and the check mark moves once the
                                    // caller recomposes with new activeIndices.
                                    if (isMerged) { onActivate(listOf(index)); onDismiss() } else onActivate(listOf(index))
                                }
                                .focusable(interactionSource = sf)
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The badge shows the playlist's channelCount and switches to accent
                            // colors when the row is active.
                            Box(
                                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
                                    .background(if (isActive) colors.accent else colors.bg2),
                                contentAlignment = Alignment.Center
                            ) { Text(pl.channelCount.toString(), color = if (isActive) colors.bg0 else colors.textMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                            Text(pl.name, color = colors.textPrimary, fontSize = 12.sp,
                                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1, modifier = Modifier.weight(1f))
                            if (isActive) Icon(Icons.Rounded.Check, null, tint = colors.accent, modifier = Modifier.size(16.dp))
                        }
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.bg3))
                // Separating keeps only the first active index, so [2, 0, 4] becomes
                // onActivate([2]). first() throws on an empty list, so isMerged must only be true
                // while activeIndices holds at least one entry.
                if (isMerged) {
                    ActionRow(I18n.t("pl.separate"), Icons.Rounded.CallSplit, null, ACCENT, true, colors, Modifier.fillMaxWidth()) {
                        onActivate(listOf(activeIndices.first()))
                        onDismiss()
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.bg3))
                }
                // Merging is only offered when there are at least two playlists to combine.
                if (playlists.size > 1) {
                    ActionRow(I18n.t("pl.mergeConfirm"), Icons.Rounded.MergeType, Icons.AutoMirrored.Rounded.ArrowForward, colors.success, false, colors, Modifier.fillMaxWidth()) {
                        // The merge selection is seeded with a copy of the currently active
                        // indices, so they start preselected. mergeIndices is written before
                        // mergeMode, so the selection is in place before the view is switched.
                        mergeIndices.value = activeIndices.toList(); mergeMode.value = true
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.bg3))
                }
                // onDismiss is called before onAddPlaylist, so the panel is asked to close before
                // the add flow starts.
                AddPlaylistRow(colors) { onDismiss(); onAddPlaylist() }
            }
        } else {
            // Merging needs at least two selected playlists
            val canMerge = mergeIndices.value.size >= 2
            // canMerge drives both the hint text and the confirm row below, and it is recomputed
            // on every recomposition from mergeIndices.
            Column(
                modifier = Modifier
                    .width(400.dp)
                    .background(colors.bg1, RoundedCornerShape(20.dp))
                    .border(1.dp, colors.bg3, RoundedCornerShape(20.dp))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Focus for the back button is tracked by hand through onFocusChanged instead
                    // of an interaction source, and it drives the highlight and the 2dp border.
                    var backFocused by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier.size(32.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (backFocused) colors.bg3 else Color.Transparent)
                            .border(if (backFocused) 2.dp else 0.dp,
                                if (backFocused) colors.focusBorder else Color.Transparent,
                                RoundedCornerShape(8.dp))
                            .onFocusChanged { backFocused = it.isFocused }
                            .focusable()
                            .onKeyEvent { event ->
                                // Confirm key on the back button leaves merge mode
                                if (event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.DirectionCenter)) {
                                    // Returning true consumes the key-up so it stops here. Any
                                    // other key returns false and continues to propagate, which
                                    // keeps D-pad navigation working.
                                    mergeMode.value = false
                                    true
                                } else false
                            }
                            .clickable { mergeMode.value = false },
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, modifier = Modifier.size(18.dp), tint = colors.textSecondary) }
                    Column {
                        Text(I18n.t("pl.mergeConfirm"), color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // In the merge view the count comes from mergeIndices, not activeIndices,
                        // so it follows the user's toggles live.
                        Text(
                            text = if (canMerge) I18n.t("pl.mergeHint").replace("{n}", mergeIndices.value.size.toString())
                            else I18n.t("pl.tapToSelect"),
                            color = if (canMerge) colors.success else colors.textMuted,
                            fontSize = 11.sp, fontWeight = FontWeight.Medium
                        )
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.bg3))
                LazyColumn(
                    modifier = Modifier.heightIn(max = 280.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    itemsIndexed(playlists) { index, pl ->
                        val isSelected = index in mergeIndices.value
                        val sf = remember { MutableInteractionSource() }
                        val focused by sf.collectIsFocusedAsState()
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(when { isSelected -> colors.success.copy(alpha = 0.12f); focused -> colors.bg3; else -> Color.Transparent })
                                .border(if (isSelected || focused) 1.dp else 0.dp,
                                    when { isSelected -> colors.success.copy(alpha = 0.5f); focused -> colors.focusBorder; else -> Color.Transparent },
                                    RoundedCornerShape(10.dp))
                                .clickable(interactionSource = sf, indication = null) {
                                    // A new list is built instead of mutating the old one, so the
                                    // MutableState sees a changed value. Removing uses filter and
                                    // adding appends, so the order is seed order followed by click
                                    // order. For example, [0, 2] with row 2 tapped becomes [0],
                                    // and then tapping row 3 gives [0, 3].
                                    val current = mergeIndices.value
                                    // Because isSelected is checked first, one index can never be
                                    // appended twice from this row.
                                    mergeIndices.value = if (isSelected) current.filter { it != index } else current + index
                                }
                                .focusable(interactionSource = sf)
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Box(
                                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
                                    .background(if (isSelected) colors.success else colors.bg2),
                                contentAlignment = Alignment.Center
                            ) { Text(pl.channelCount.toString(), color = if (isSelected) colors.bg0 else colors.textMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                            Text(pl.name, color = colors.textPrimary, fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1, modifier = Modifier.weight(1f))
                            if (isSelected) Icon(Icons.Rounded.Check, null, tint = colors.success, modifier = Modifier.size(16.dp))
                        }
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.bg3))
                // The label always shows the current count, e.g. "(3)". The click handler checks
                // canMerge itself, so with fewer than two selected a tap does nothing. Otherwise
                // the selection list is passed to onActivate in its stored order and the panel is
                // dismissed.
                ActionRow(
                    I18n.t("pl.mergeConfirm") + " (${mergeIndices.value.size})",
                    Icons.Rounded.MergeType, null,
                    if (canMerge) colors.success else colors.textMuted,
                    canMerge, colors, Modifier.fillMaxWidth()
                ) { if (canMerge) { onActivate(mergeIndices.value); onDismiss() } }
            }
        }
    }
}
