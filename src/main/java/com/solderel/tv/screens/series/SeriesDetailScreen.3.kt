package com.solderel.tv.screens.series

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

// One episode row: a thumbnail with a progress bar, the title and duration,
// and the play / resume / from-start focus items.
@Composable
private fun EpisodeRow(
    episode: SeriesEpisode,
    watched: Pair<Long, Long>?,
    highlighted: Boolean,
    requester: FocusRequester?,
    fallbackThumbnail: String? = null,
    onSelect: (resume: Long?) -> Unit,
    colors: KenanColors,
) {
    // The fraction is pos / dur from the saved pair, e.g. 600 of 1200 gives 0.5. A zero duration
    // yields 0f instead of dividing by zero.
    val progress = watched?.let { (pos, dur) ->
        if (dur > 0) (pos.toFloat() / dur.toFloat()) else 0f
    } ?: 0f
    // A blank episode thumbnail counts as missing, so the series-level fallback is used for both
    // null and "".
    val thumbUrl = episode.thumbnail?.takeIf { it.isNotBlank() } ?: fallbackThumbnail
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.bg1)
            .border(1.dp, colors.bg3, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(140.dp)
                    .height(80.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.bg2),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fallback can also be null or blank, so this check repeats and shows the
                // placeholder glyph instead.
                if (!thumbUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = thumbUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("▶", color = colors.textMuted, fontSize = 22.sp)
                    }
                }
                // The bar is drawn only when there is real progress, so a zero position or zero
                // saved duration shows no bar.
                if (progress > 0f) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(Color(0x80000000)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(progress)
                                .background(colors.primary),
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = episode.displayTitle(),
                    color = colors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time line depends on the episode's own duration. A watched episode without
                // one shows no position text.
                if (episode.durationSecs > 0) {
                    Spacer(Modifier.height(4.dp))
                    val total = formatDurSecs(episode.durationSecs)
                    // The position comes from the watched pair, but the total comes from
                    // episode.durationSecs, not from the pair's second value.
                    if (watched != null) {
                        val (pos, _) = watched
                        Text(
                            text = "${formatDurSecs(pos)} / $total " + I18n.t("series.detail.watched"),
                            color = colors.textMuted,
                            fontSize = 11.sp,
                        )
                    } else {
                        Text(
                            text = total,
                            color = colors.textMuted,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The requester goes on the first button of whichever branch renders, so focus lands
            // on Resume or Play. From-start never receives it.
            if (watched != null) {
                // This is keyed on watched and onSelect so the lambda stays stable across
                // recompositions and changes only when the saved position or callback changes.
                val resume = remember(watched, onSelect) { { onSelect(watched.first) } }
                SeriesTvFocusItem(
                    onClick = resume,
                    modifier = Modifier
                        .height(38.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .then(
                            if (requester != null) Modifier.focusRequester(requester)
                            else Modifier,
                        ),
                    bg = colors.primary,
                    bgFocused = colors.primary,
                    border = colors.focusBorder,
                ) {
                    Text(
                        "▶ " + I18n.t("series.detail.resume"),
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                }
                // This passes 0L rather than null, so the callback can tell an explicit restart
                // apart from a plain play with no saved position.
                val fromStart = remember(onSelect) { { onSelect(0L) } }
                SeriesTvFocusItem(
                    onClick = fromStart,
                    modifier = Modifier
                        .height(38.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    bg = Color(0xFF2E7D32),
                    bgFocused = Color(0xFF2E7D32),
                    border = colors.focusBorder,
                ) {
                    Text(
                        "↻ " + I18n.t("series.detail.from_start"),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                }
            } else {
                // null means there is no stored position for this episode, unlike the 0L passed by
                // the from-start button.
                val play = remember(onSelect) { { onSelect(null) } }
                SeriesTvFocusItem(
                    onClick = play,
                    modifier = Modifier
                        .height(38.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .then(
                            if (requester != null) Modifier.focusRequester(requester)
                            else Modifier,
                        ),
                    bg = colors.primary,
                    bgFocused = colors.primary,
                    border = colors.focusBorder,
                ) {
                    Text(
                        "▶ " + I18n.t("series.detail.play"),
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
