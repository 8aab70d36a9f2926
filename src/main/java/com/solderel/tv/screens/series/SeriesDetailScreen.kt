package com.solderel.tv.screens.series

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.kenanColors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// =================== Series Detail Screen ===================

private val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

private val gson = Gson()

// Season card sizes
private val SEASON_CARD_W = 120.dp
/**
 * The season card size is fixed at 120 by 170dp, so every card in the row is the same size
 * whatever the image.
 */
private val SEASON_CARD_H = 170.dp

@Composable
fun SeriesDetailScreen(
    series: SeriesItem,
    category: String,
    onBack: () -> Unit,
    onPlay: (SeriesItem, SeriesEpisode, Long) -> Unit, // last argument: start position
    resumeIndex: Int = 0,
    onSaved: ((String) -> Unit)? = null,
) {
    val colors = kenanColors
    val context = androidx.compose.ui.platform.LocalContext.current
    // AppPreferences is remembered, so it is built once per composition rather than on every
    // recomposition.
    val prefs = remember { AppPreferences(context) }
    val scope = rememberCoroutineScope()
    // The translation lambda is remembered, so the same function instance is reused across
    // recompositions.
    val t = remember { { key: String -> I18n.t(key) } }
    val firstFocus = remember { FocusRequester() }
    val scrollState = rememberScrollState()

    // ── State ──
    var isSaved      by remember { mutableStateOf(false) }
    var loadingInfo  by remember { mutableStateOf(true) }
    var loadingSeas  by remember { mutableStateOf(true) }
    var descExpanded by remember { mutableStateOf(false) }
    var seasons      by remember { mutableStateOf<List<SeriesSeason>>(emptyList()) }
    var selSeason    by remember { mutableStateOf<SeriesSeason?>(null) }
    var synopsis     by remember { mutableStateOf<String?>(null) }
    var genre        by remember { mutableStateOf<String?>(null) }
    var tmdbActors   by remember { mutableStateOf<List<CastMember>>(emptyList()) }
    var trailer      by remember { mutableStateOf<String?>(null) }
    var backdrop     by remember { mutableStateOf<String?>(null) }
    var rating       by remember { mutableStateOf<String?>(null) }
    var episodeProgress by remember { mutableStateOf<Map<String, Pair<Long, Long>>>(emptyMap()) } // position, duration

    // Load saved (favorite) state
    LaunchedEffect(series.id) {
        // The saved state is a membership test of the series id in the stored favorites set. It
        // reloads when the id changes.
        isSaved = series.id in prefs.getSeriesFavorites()
    }

    // Load episode progress (for resume)
    LaunchedEffect(series.id, resumeIndex) {
        // This rebuilds the map of episode id to (position, duration) from every stored entry. It
        // reruns when either series.id or resumeIndex changes.
        val progressMap = mutableMapOf<String, Pair<Long, Long>>()
        prefs.getAllWatchProgressIds().forEach { epId ->
            val wp = prefs.getWatchProgress(epId)
            // An episode is kept only if it belongs to this series, has a duration above 10 and a
            // position of at least 30, and is under 95% watched. The ratio uses Float, because
            // Long division would truncate every partial value to 0. For example, position 600 of
            // 1200 gives 0.5 and is kept. Position 1150 of 1200 gives about 0.958 and is dropped
            // as finished.
            if (wp != null && wp.seriesId == series.id
                && wp.duration > 10 && wp.position >= 30
                && wp.position.toFloat() / wp.duration < 0.95f
            ) {
                progressMap[epId] = Pair(wp.position, wp.duration)
            }
        }
        // The map is assigned once after the loop, so readers see one state change instead of one
        // per episode.
        episodeProgress = progressMap
    }

    // Details logic
    LaunchedEffect(series.id) {
        // Both flags are raised again whenever series.id changes, so stale data from the previous
        // series shows as loading.
        loadingInfo = true
        loadingSeas = true
        
        // Load details on the IO dispatcher
        withContext(Dispatchers.IO) {
            loadSeriesDetails(
                prefs = prefs,
                item = series,
                onSynopsis = { synopsis = it },
                onGenre = { genre = it },
                onBackdrop = { backdrop = it },
                onRating = { rating = it },
                onSeasons = { seasons = it },
                onSelSeason = { selSeason = it },
                onLoadingSeasons = { loadingSeas = it },
                onTrailer = { trailer = it },
                onActors = { tmdbActors = it }
            )
        }
        
        // loadingInfo is cleared only after loadSeriesDetails returns. The seasons flag is not set
        // here; it is driven separately through onLoadingSeasons.
        loadingInfo = false
    }

    // ── Layout ──
    Box(modifier = Modifier.fillMaxSize().background(colors.bg0)) {
        // BLURRED BACKGROUND (Full Screen)
        val displayHero = backdrop ?: series.poster
        // The backdrop is preferred over the poster. The background image is drawn only when one
        // of them is non-null.
        if (displayHero != null) {
            AsyncImage(
                model = displayHero,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.3f).blur(20.dp),
                contentScale = ContentScale.Crop
            )
            // The gradient goes from clear at the top to solid bg0 at the bottom, so the blurred
            // image fades into the page behind the content.
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.4f to colors.bg0.copy(alpha = 0.6f),
                            1f to colors.bg0
                        )
                    )
            )
        }

        // The column sits above the background layers because it is declared after them in the
        // Box.
        Column(modifier = Modifier.fillMaxSize()) {
            // ── TOP BAR: Back button ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SeriesTvFocusItem(
                    onClick = onBack,
                    modifier = Modifier.height(40.dp).clip(RoundedCornerShape(8.dp)),
                    bg = colors.bg2,
                    focusedBg = Color.Transparent,
                    focusedBorder = colors.focusBorder,
                    onFocus = { scope.launch { scrollState.animateScrollTo(0) } },
                ) {
                    Text(
                        t("common.back"),
                        color = colors.textPrimary,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }

            // weight(1f) gives this row all the height left under the top bar.
            Row(modifier = Modifier.weight(1f)) {
                // ── LEFT: Side Poster Card ──
                Box(
                    modifier = Modifier.fillMaxWidth(0.26f).fillMaxHeight(),
                ) {
                    // A null or blank poster gets the placeholder box instead of an image. The box
                    // uses the same rounded right-hand corners.
                    if (!series.poster.isNullOrBlank()) {
                        AsyncImage(
                            model = series.poster,
                            contentDescription = series.name,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = 0.dp, topEnd = 12.dp, bottomEnd = 12.dp, bottomStart = 0.dp)),
                            contentScale = ContentScale.Crop
                        )
                        // Fade into background on right
                        Box(
                            modifier = Modifier.fillMaxSize()
                                .background(
                                    Brush.horizontalGradient(
                                        0f to Color.Transparent,
                                        0.7f to Color.Transparent,
                                        1f to colors.bg0
                                    )
                                )
                        )
                        // Fade into background on bottom
                        Box(
                            modifier = Modifier.fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        0f to Color.Transparent,
                                        0.7f to Color.Transparent,
                                        1f to colors.bg0
                                    )
                                )
                        )
                    } else {
                        // Fallback placeholder
                        Box(
                            modifier = Modifier.fillMaxSize()
                                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 12.dp, bottomEnd = 12.dp, bottomStart = 0.dp))
                                .background(colors.bg2),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("🎭", fontSize = 64.sp)
                        }
                    }
                }

                // ── RIGHT: Scrollable Content ──
                Column(
                    modifier = Modifier.weight(1f)
                        .verticalScroll(scrollState)
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                        .padding(bottom = 60.dp)
                ) {
                    // Title
                    Text(
                        series.name,
                        color = colors.textPrimary,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 38.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 10.dp)
                    )

                    // Year | Rating | Genre badges
                    val displayRating = series.rating ?: rating
                    // The two fallbacks run in opposite directions. The fetched genre wins over
                    // series.category, but the series' own rating wins over the fetched one.
                    val displayGenre = genre ?: series.category
                    Row(
                        modifier = Modifier.padding(bottom = 14.dp).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (!series.year.isNullOrBlank()) SeriesMetaBadge(series.year, colors.textMuted)
                        if (!displayRating.isNullOrBlank()) {
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .border(1.dp, Color(0xFF21D07A), RoundedCornerShape(6.dp))
                                    .background(Color(0x2221D07A))
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("★", color = Color(0xFF21D07A), fontSize = 13.sp)
                                Spacer(Modifier.width(5.dp))
                                Text(
                                    displayRating,
                                    color = Color(0xFF21D07A),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        if (!displayGenre.isNullOrBlank()) SeriesMetaBadge(displayGenre, colors.primary)
                    }

                    // Action buttons: Trailer + Add to List
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The trailer button appears only when a non-blank trailer URL was loaded.
                        if (!trailer.isNullOrBlank()) {
                            SeriesDetailBtn(
                                text = t("detail.trailer"),
                                bg   = Color.White,
                                fg   = Color(0xFFCC0000),
                                icon = {
                                    Icon(
                                        Icons.Default.PlayArrow,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = Color(0xFFCC0000)
                                    )
                                },
                                onClick = { openUrl(context, trailer) }
                            )
                        }
                        SeriesDetailBtn(
                            text = if (isSaved) t("detail.saved") else t("detail.save"),
                            bg   = if (isSaved) Color(0xFFB71C1C) else Color(0xFFE53935),
                            fg   = Color.White,
                            icon = {
                                Icon(
                                    if (isSaved) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White
                                )
                            },
                            onClick = {
                                scope.launch {
                                    // The current isSaved is passed in, and the callback receives
                                    // the new state. onSaved is invoked with the series name
                                    // whenever the callback runs, whether the result is saved or
                                    // removed.
                                    toggleFavorite(prefs, series, isSaved) { saved ->
                                        isSaved = saved
                                        onSaved?.invoke(series.name)
                                    }
                                }
                            }
                        )
                    }

                    // Loading indicator
                    if (loadingInfo) {
                        // This indicator stays visible until loadSeriesDetails has fully returned.
                        Row(modifier = Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.primary, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(t("detail.loadingInfo"), color = colors.textMuted, fontSize = 13.sp)
                        }
                    }

                    // A null synopsis is treated as empty, which hides the whole description
                    // block.
                    val displaySynopsis = synopsis ?: ""
                    if (displaySynopsis.isNotBlank()) {
                        Column(modifier = Modifier.padding(bottom = 16.dp)) {
                            Text(
                                t("detail.description"),
                                color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 6.dp)
                            )
                            // When expanded, Int.MAX_VALUE removes the line limit.
                            // animateContentSize animates the height change between 4 lines and
                            // the full text.
                            Text(
                                displaySynopsis,
                                color = colors.textMuted, fontSize = 15.sp, lineHeight = 23.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = if (descExpanded) Int.MAX_VALUE else 4,
                                modifier = Modifier.animateContentSize()
                            )
                            // The show more/less toggle depends on character count, not rendered
                            // lines. Text of 150 characters or fewer gets no toggle, even if it is
                            // cut at 4 lines.
                            if (displaySynopsis.length > 150) {
                                SeriesTvFocusItem(
                                    onClick = { descExpanded = !descExpanded },
                                    modifier = Modifier.height(32.dp).padding(top = 6.dp),
                                    bg = Color.Transparent,
                                    focusedBg = Color.Transparent,
                                    focusedBorder = colors.focusBorder,
                                ) {
                                    Text(if (descExpanded) t("detail.showLess") else t("detail.showMore"))
                                }
                            }
                        }
                    }

                    // ── TMDB ACTORS ROW ──
                    if (tmdbActors.isNotEmpty()) {
                        Column(modifier = Modifier.padding(bottom = 16.dp)) {
                            Text(
                                t("detail.cast"),
                                color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 8.dp)
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // At most 12 cast members are shown, even when more were loaded.
                                tmdbActors.take(12).forEach { actor ->
                                    Column(
                                        modifier = Modifier.width(90.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // If there is no profile image, a placeholder circle of
                                        // the same 72dp size is drawn, so names stay aligned
                                        // across the row.
                                        if (!actor.profilePath.isNullOrBlank()) {
                                            AsyncImage(
                                                model = actor.profilePath,
                                                contentDescription = actor.name,
                                                modifier = Modifier.size(72.dp).clip(CircleShape),
                                                contentScale = ContentScale.Crop
                                            )
                                        } else {
                                            Box(
                                                modifier = Modifier.size(72.dp).clip(CircleShape)
                                                    .background(colors.bg2),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text("👤", fontSize = 28.sp)
                                            }
                                        }
                                        Text(
                                            actor.name,
                                            color = colors.textPrimary, fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            textAlign = TextAlign.Center, lineHeight = 14.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 2,
                                            modifier = Modifier.padding(top = 5.dp)
                                        )
                                        // The character line is omitted when blank, so rows
                                        // without a role are one line shorter.
                                        if (actor.character.isNotBlank()) {
                                            Text(
                                                actor.character,
                                                color = colors.textMuted, fontSize = 10.sp,
                                                textAlign = TextAlign.Center,
                                                overflow = TextOverflow.Ellipsis, maxLines = 1
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Loading seasons indicator
                    if (loadingSeas) {
                        // Visibility is controlled by the onLoadingSeasons callback. It can
                        // therefore clear before or after the general info indicator.
                        Row(modifier = Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp), color = colors.primary, strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                t("series.detail.seasonsLoading"),
                                color = colors.textMuted, fontSize = 13.sp
                            )
                        }
                    }

                    // ── SEASONS ROW ──
                    if (seasons.isNotEmpty()) {
                        Text(
                            t("series.detail.seasons"),
                            color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 10.dp)
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            seasons.forEach { season ->
                                val isSelected = selSeason?.seasonNum == season.seasonNum
                                SeriesTvFocusItem(
                                    onClick = { selSeason = season },
                                    modifier = Modifier
                                        .width(SEASON_CARD_W)
                                        .height(SEASON_CARD_H)
                                        .clip(RoundedCornerShape(8.dp))
                                        .then(if (isSelected) Modifier.border(2.dp, colors.primary, RoundedCornerShape(8.dp)) else Modifier),
                                    bg = colors.bg4,
                                    focusedBg = colors.bg2,
                                    focusedBorder = colors.focusBorder,
                                ) {
                                    Box(modifier = Modifier.fillMaxSize()) {
                                        // Season art is tried in order: the season cover, then the
                                        // series poster, then the first episode that has a
                                        // non-blank thumbnail.
                                        FallbackAsyncImage(
                                            urls = listOf(
                                                season.coverUrl,
                                                series.poster,
                                                season.episodes.firstOrNull { !it.thumbnail.isNullOrBlank() }?.thumbnail
                                            ),
                                            modifier = Modifier.fillMaxSize()
                                        )
                                        Box(
                                            modifier = Modifier.fillMaxSize()
                                                .background(Brush.verticalGradient(
                                                    0f to Color.Transparent, 0.5f to Color.Black.copy(alpha=0.5f), 1f to Color.Black.copy(alpha=0.85f)
                                                ))
                                        )
                                        // The selected season gets both the 2dp border and a 3dp
                                        // bar across the top.
                                        if (isSelected) {
                                            Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(3.dp).background(colors.primary))
                                        }
                                        Text(
                                            "${t("series.detail.season")} ${season.seasonNum}",
                                            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center,
                                            modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp)
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }

                    // ── EPISODES ──
                    val activeSeason = selSeason
                    // Episodes are listed only when a season is selected and has episodes. An
                    // empty season shows no header or rows.
                    if (activeSeason != null && activeSeason.episodes.isNotEmpty()) {
                        Text(
                            "${activeSeason.episodes.size} ${t("series.detail.episodes")}",
                            color = colors.textMuted, fontSize = 13.sp,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                        activeSeason.episodes.forEachIndexed { i, ep ->
                            val epProgress = episodeProgress[ep.id]  // Pair<Position, Duration>?
                            // Only the first row gets the focus requester and isFocused. The
                            // position chosen in the row is forwarded to onPlay as the start
                            // position.
                            EpisodeRow(
                                episode = ep,
                                progress = epProgress,
                                isFocused = i == 0,
                                requester = if (i == 0) firstFocus else null,
                                posterUrl = series.poster,
                                onClick = { pos -> onPlay(series, ep, pos) },
                                colors = colors,
                            )
                        }
                    }

                    // Bottom spacing lets the last episode row scroll clear of the screen edge.
                    Spacer(Modifier.height(60.dp))
                }
            }
        }
    }
}

@Composable
fun FallbackAsyncImage(urls: List<String?>, modifier: Modifier, alignment: Alignment = Alignment.Center) {
    // The counter is keyed on the URL list, so a different list starts again at its first URL.
    // remember compares the list by content, and the caller's listOf is rebuilt on every
    // recomposition. Because of that, the counter resets only when one of the URLs actually
    // changes, not on each redraw.
    var errorCount by remember(urls) { mutableIntStateOf(0) }
    // distinct runs before the blank filter, so a URL that appears twice is tried only once. A
    // failure of the season cover therefore never retries the same address when it is also the
    // series poster. Null and blank entries are dropped, so the list may be empty.
    val validUrls = urls.distinct().filter { !it.isNullOrBlank() }
    // Each load error moves to the next candidate. getOrNull returns null once every candidate has
    // failed, or when none was given, which switches to the plain dark box below. For example,
    // with three valid URLs, the third error sets errorCount to 3 and shows the box.
    val targetUrl = validUrls.getOrNull(errorCount)

    if (targetUrl != null) {
        AsyncImage(
            model = targetUrl,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            alignment = alignment,
            onError = { errorCount++ }
        )
    } else {
        // This box is shown when no candidate URL is left to try.
        Box(modifier = modifier.background(Color(0xFF1A1A1A)))
    }
}
