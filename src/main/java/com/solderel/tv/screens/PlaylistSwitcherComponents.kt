/*
 * Compose UI for choosing which playlists are active, built for remote and D-pad input as well as
 * touch. PlaylistSwitcherButton draws a pill that summarizes the current selection and calls
 * onClick, which is typically used to open PlaylistSwitcherDialog. The dialog has two modes and
 * animates between them. Single mode uses radio rows that activate one playlist immediately. Merge
 * mode uses checkbox rows that build up a set of indices and apply it on OK. Results leave the
 * dialog only through onActivate, as a list of playlist indices, followed by onDismiss; the dialog
 * keeps mergeMode and mergeIndices as its own state. The row helpers share PlaylistRowContent for
 * the name and subtitle.
 */
package com.solderel.tv.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.LibraryAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.delay

/**
 * Pill showing the active playlist's name, or the number of merged playlists.
 */
@Composable
fun PlaylistSwitcherButton(
    playlists: List<PlaylistData>,
    activeIndices: List<Int>,
    C: KenanColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // With no playlists nothing is drawn, so there is no pill to open the switcher from.
    if (playlists.isEmpty()) return

    // Only the first active index drives the label, and an empty activeIndices falls back to index
    // 0; for example, [2, 0] labels the pill from playlist 2.
    val idx = activeIndices.firstOrNull() ?: 0
    // Trimmed names longer than 14 characters are cut to 12 plus an ellipsis, so a 20-character
    // name shows as 13 characters. A null name or an out-of-range index gives a 1-based fallback:
    // idx 3 becomes "Playlist 4".
    val label = playlists.getOrNull(idx)?.name?.trim()
        ?.let { if (it.length > 14) it.take(12) + "…" else it }
        ?: "Playlist ${idx + 1}"
    // More than one active index means several playlists are merged, and this flag switches the
    // pill's text, colours and weight.
    val isMulti = activeIndices.size > 1

    // In the merged state only the count is shown, so [0, 2, 5] displays "3" and the computed
    // label goes unused.
    val displayText = if (isMulti) activeIndices.size.toString() else label

    // Focus is tracked locally through onFocusChanged below, and it picks the background, border
    // and text colours.
    var isFocused by remember { mutableStateOf(false) }
    val amber    = Color(0xFFF59E0B)

    // Modifier order matters here. clip comes before background so the fill is rounded, and
    // padding comes last so it insets only the text, not the focus border or the click area.
    Box(
        modifier = modifier
            .height(if (compact) 28.dp else 32.dp)
            .widthIn(min = 48.dp, max = 160.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(
                when {
                    // The when branches are checked in order, so the merged state takes priority
                    // over plain focus for the fill.
                    isMulti  -> C.primary.copy(alpha = if (isFocused) 0.20f else 0.12f)
                    isFocused -> C.focusBorder.copy(alpha = 0.15f)
                    else     -> C.bg2
                }
            )
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = when {
                    // A focused merged pill gets the fixed amber border, which is drawn 2 dp wide
                    // because of the width rule above; a focused single pill uses the theme focus
                    // colour.
                    isMulti && isFocused -> amber
                    isMulti              -> C.primary.copy(alpha = 0.40f)
                    isFocused            -> C.focusBorder
                    else                 -> C.bg4
                },
                shape = RoundedCornerShape(999.dp),
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.Enter || event.key == Key.DirectionCenter)) {
                    // The action fires on key-up only, and returning true consumes the event.
                    // clickable handles pointer clicks.
                    onClick(); true
                } else false
            }
            .clickable { onClick() }
            .padding(horizontal = if (compact) 10.dp else 12.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is limited to one line with an ellipsis, so a long label stays within the 160
        // dp maximum width.
        Text(
            text = displayText,
            color = when {
                isMulti && isFocused -> amber
                isMulti              -> C.primary
                isFocused            -> C.focusBorder
                else                 -> C.textSecondary
            },
            fontSize = if (compact) 11.sp else 12.sp,
            fontWeight = if (isMulti) FontWeight.Bold else FontWeight.SemiBold,
            letterSpacing = 0.2.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Playlist switcher dialog; animates between single selection and merge mode.
 */
@Composable
fun PlaylistSwitcherDialog(
    playlists: List<PlaylistData>,
    activeIndices: List<Int>,
    C: KenanColors,
    onDismiss: () -> Unit,
    onActivate: (List<Int>) -> Unit,
    onAddPlaylist: () -> Unit = {},
) {
    // This reflects the caller's current activeIndices, not the in-dialog merge selection.
    val isMerged = activeIndices.size > 1
    // mergeMode starts false whenever the dialog enters composition. mergeIndices is seeded from
    // activeIndices once and is reseeded only when the merge action is pressed.
    var mergeMode    by remember { mutableStateOf(false) }
    var mergeIndices by remember { mutableStateOf(activeIndices.toList()) }

    // A dismiss request while in merge mode just returns to single mode; only a dismiss from
    // single mode closes the dialog.
    Dialog(
        onDismissRequest = { if (mergeMode) mergeMode = false else onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The full-screen box acts as a 60% black scrim. This works because the platform default
        // width is turned off, while the card's own width comes from the Column's widthIn bounds.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center,
        ) {
            // Entering merge mode slides the new content in from the right and the old content out
            // to the left; leaving merge mode reverses both directions.
            AnimatedContent(
                targetState = mergeMode,
                transitionSpec = {
                    if (targetState) {
                        (slideInHorizontally { it } + fadeIn()) togetherWith
                        (slideOutHorizontally { -it } + fadeOut())
                    } else {
                        (slideInHorizontally { -it } + fadeIn()) togetherWith
                        (slideOutHorizontally { it } + fadeOut())
                    }
                },
                label = "playlist_mode"
            ) { isMergeMode ->
                Column(
                    modifier = Modifier.widthIn(min = 300.dp, max = 420.dp)
                        .heightIn(max = 520.dp).clip(RoundedCornerShape(20.dp))
                        .background(C.bg2).border(1.dp, C.bg4, RoundedCornerShape(20.dp)),
                ) {
                    // Header
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(start = 20.dp, end = 8.dp, top = 18.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the title column take the remaining width while keeping
                        // the back/close button on the right.
                        Column(Modifier.weight(1f).padding(end = 12.dp)) {
                            Text(
                                text = if (isMergeMode) I18n.t("pl_select_to_merge") else I18n.t("pl_switch_playlist"),
                                color = C.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis, softWrap = false
                            )
                            // The merged note appears only in single mode, and only while the
                            // caller's selection is merged.
                            if (isMerged && !isMergeMode) {
                                Text(I18n.t("pl_merged_header"),
                                    color = C.primary, fontSize = 11.sp,
                                    overflow = TextOverflow.Ellipsis, softWrap = false)
                            }
                        }
                        // The header button mirrors the dismiss logic: it shows a back arrow that
                        // leaves merge mode, or a close icon that closes the dialog.
                        IconButton(onClick = { if (isMergeMode) mergeMode = false else onDismiss() }) {
                            Icon(
                                imageVector = if (isMergeMode) Icons.Rounded.ArrowBack else Icons.Rounded.Close,
                                contentDescription = if (isMergeMode) I18n.t("back") else I18n.t("close"),
                                tint = C.textSecondary,
                            )
                        }
                    }

                    Spacer(Modifier.height(4.dp))

                    // Playlist list
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false),
                        contentPadding = PaddingValues(bottom = 8.dp),
                    ) {
                        // The position index is the value handed to onActivate, so it must match
                        // the order of the caller's playlists list.
                        itemsIndexed(playlists) { index, playlist ->
                            if (isMergeMode) {
                                // A null name falls back to the 1-based "Playlist N", and a blank
                                // or null xtreamServer gives no subtitle line.
                                CheckPlaylistRow(
                                    name = playlist.name ?: "Playlist ${index + 1}", subtitle = playlist.xtreamServer?.takeIf { it.isNotBlank() },
                                    isChecked = index in mergeIndices, C = C,
                                    selectable = true,
                                    onClick = {
                                        val next = if (index in mergeIndices) {
                                            // Unchecking is ignored when only one index remains,
                                            // so the selection never drops from one to zero.
                                            // Adding re-sorts the list, so [0, 3] plus 1 becomes
                                            // [0, 1, 3].
                                            if (mergeIndices.size > 1) mergeIndices - index
                                            else mergeIndices
                                        } else (mergeIndices + index).sorted()
                                        mergeIndices = next
                                    }
                                )
                            } else {
                                // Choosing a row replaces the whole selection with that single
                                // index, which ends any merge, and then closes the dialog.
                                RadioPlaylistRow(
                                    name = playlist.name ?: "Playlist ${index + 1}", subtitle = playlist.xtreamServer?.takeIf { it.isNotBlank() },
                                    isActive = index in activeIndices, C = C,
                                    selectable = true,
                                    onClick = { onActivate(listOf(index)); onDismiss() }
                                )
                            }
                        }

                        // The footer is the last lazy item, so it scrolls along with the playlist
                        // rows instead of staying pinned.
                        item {
                            if (isMergeMode) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    // Cancel returns to single mode without calling onActivate.
                                    // The edited mergeIndices stays until the merge action reseeds
                                    // it.
                                    TvButton(
                                        onClick = { mergeMode = false },
                                        modifier = Modifier.weight(1f),
                                        cornerRadius = 10.dp,
                                        backgroundColor = C.bg3,
                                    ) {
                                        Text(I18n.t("cancel"), color = C.textPrimary, maxLines = 1,
                                            softWrap = false, overflow = TextOverflow.Ellipsis)
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    // OK sends a sorted copy and then closes. The button is
                                    // disabled only if mergeIndices is empty, which can happen
                                    // only when there were no playlists to seed it from.
                                    TvButton(
                                        onClick = { onActivate(mergeIndices.sorted()); onDismiss() },
                                        modifier = Modifier.weight(1f),
                                        enabled = mergeIndices.isNotEmpty(),
                                        cornerRadius = 10.dp,
                                        backgroundColor = C.primary,
                                    ) {
                                        Text(I18n.t("ok"), color = Color.White, maxLines = 1,
                                            softWrap = false, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            } else {
                                Column {
                                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = C.bg4)
                                    // Entering merge mode seeds the checks. A merged caller keeps
                                    // its current set, while otherwise every playlist is
                                    // pre-checked, so four playlists give [0, 1, 2, 3]. Passing
                                    // hasFocus as false means this row never grabs focus on its
                                    // own.
                                    ActionRow(
                                        title = I18n.t("pl_merge_action"), icon = Icons.Rounded.LibraryAdd, trailingIcon = null,
                                        color = if (isMerged) C.primary else C.textPrimary,
                                        hasFocus = false, C = C, modifier = Modifier.fillMaxWidth(),
                                        onPress = {
                                            mergeIndices = if (isMerged) activeIndices.toList()
                                            else (0 until playlists.size).toList()
                                            mergeMode = true
                                        }
                                    )
                                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = C.bg4)
                                    // The dialog is dismissed before onAddPlaylist runs.
                                    AddPlaylistRow(C = C, onPress = { onDismiss(); onAddPlaylist() })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A single-selection row that marks the active playlist with a filled circle and a white centre
 * dot. When disabled it ignores clicks, leaves the focus order and is drawn at 45% alpha.
 */
@Composable
private fun RadioPlaylistRow(
    name: String, subtitle: String?, isActive: Boolean,
    disabled: Boolean = false, C: KenanColors, selectable: Boolean, onClick: () -> Unit
) {
    TvButton(
        onClick = { if (!disabled) onClick() },
        enabled = !disabled,
        focusable = selectable && !disabled,
        cornerRadius = 10.dp,
        backgroundColor = when {
            // A disabled active row uses a fainter tint (8%) than an enabled active row (12%).
            disabled && isActive -> C.primary.copy(alpha = 0.08f)
            isActive             -> C.primary.copy(alpha = 0.12f)
            else                 -> Color.Transparent
        },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 13.dp)
                .then(if (disabled) Modifier.alpha(0.45f) else Modifier),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (isActive) C.primary else C.bg3)
                    .border(
                        1.5.dp,
                        if (isActive) C.primary else C.bg4,
                        RoundedCornerShape(999.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The 8 dp white dot inside the 20 dp circle appears only for the active row.
                if (isActive) Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White)
                )
            }
            PlaylistRowContent(name, subtitle, isActive, C)
        }
    }
}

/**
 * A multi-select row whose checked state is drawn as a filled rounded square with a check icon.
 * Clicks are passed straight to onClick, which applies the toggle rule in the dialog.
 */
@Composable
private fun CheckPlaylistRow(
    name: String, subtitle: String?, isChecked: Boolean,
    C: KenanColors, selectable: Boolean, onClick: () -> Unit
) {
    TvButton(
        onClick = onClick,
        focusable = selectable,
        cornerRadius = 10.dp,
        backgroundColor = if (isChecked) C.primary.copy(alpha = 0.12f) else Color.Transparent,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(20.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (isChecked) C.primary else C.bg3)
                    .border(
                        1.5.dp,
                        if (isChecked) C.primary else C.bg4,
                        RoundedCornerShape(6.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (isChecked) Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null, modifier = Modifier.size(13.dp), tint = Color.White
                )
            }
            PlaylistRowContent(name, subtitle, isChecked, C)
        }
    }
}

/**
 * Declared on RowScope so weight(1f) can fill the width left after the indicator. isActive
 * switches the name to the primary colour in bold.
 */
@Composable
private fun RowScope.PlaylistRowContent(
    name: String, subtitle: String?, isActive: Boolean, C: KenanColors
) {
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = name, color = if (isActive) C.primary else C.textPrimary,
            fontSize = 15.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
        )
        // A null subtitle drops the second line, leaving the row to the name alone.
        if (subtitle != null) {
            Text(
                text = subtitle, color = C.textMuted,
                fontSize = 11.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A full-width action row tinted with the given colour, which strengthens from 10% to 22% alpha on
 * focus, with a 2 dp focus border. It activates through the key handler or a click, and can pull
 * focus to itself when hasFocus is true.
 */
@Composable
private fun ActionRow(
    title: String, icon: ImageVector, trailingIcon: ImageVector?, color: Color,
    hasFocus: Boolean, C: KenanColors, modifier: Modifier, onPress: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    // The same remembered requester is attached through focusRequester and used by the effect
    // below, so the request targets this row.
    val fr = remember { FocusRequester() }
    Row(
        modifier = modifier.background(color.copy(alpha = if (isFocused) 0.22f else 0.10f))
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) C.focusBorder else Color.Transparent
            )
            .focusRequester(fr)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.Enter || event.key == Key.DirectionCenter)
                ) {
                    // Consuming the key-up keeps one press from firing onPress more than once.
                    onPress(); true
                } else false
            }
            .clickable { onPress() }
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = color
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The trailing icon and its spacer are drawn only when one is supplied; the dialog passes
        // null.
        if (trailingIcon != null) {
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = trailingIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = color
            )
        }
    }
    // The effect reruns whenever hasFocus changes, but it requests focus only when hasFocus is
    // true, after an 80 ms delay. Any exception from requestFocus, such as one thrown when the
    // requester is not attached, is swallowed.
    LaunchedEffect(hasFocus) {
        if (hasFocus) {
            delay(80)
            try {
                fr.requestFocus()
            } catch (e: Exception) {
            }
        }
    }
}

/**
 * A centred "+" row drawn last in the card. Its bottom corners use the same 20 dp radius as the
 * dialog card, so its focus border and fill follow the card's rounded edge.
 */
@Composable
private fun AddPlaylistRow(C: KenanColors, onPress: () -> Unit) {
    // The local focus flag drives the background, the border and the text colour together.
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(bottomEnd = 20.dp, bottomStart = 20.dp))
            .background(if (isFocused) C.primary.copy(alpha = 0.10f) else Color.Transparent)
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) C.focusBorder else Color.Transparent,
                shape = RoundedCornerShape(bottomEnd = 20.dp, bottomStart = 20.dp)
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.Enter || event.key == Key.DirectionCenter)
                ) {
                    // Enter or D-pad centre on key-up runs onPress and consumes the event, so the
                    // press is not handled again.
                    onPress(); true
                } else false
            }
            .clickable { onPress() }
            .padding(horizontal = 24.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "+ ${I18n.t("pl_add_playlist")}",
            color = if (isFocused) C.focusBorder else C.textSecondary,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
