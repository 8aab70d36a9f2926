/*
 * Renders the TV detail page for one series: a blurred backdrop, a side poster, metadata badges,
 * trailer and favourite buttons, a synopsis, a cast row, season cards and episode rows with resume
 * progress. SeriesDetailScreen creates plain MutableState holders and passes them to
 * loadSeriesDetail on the IO dispatcher, which fills them, while composition reads them through
 * delegated properties. Episode progress comes from AppPreferences and is filtered before it
 * reaches EpisodeRow, whose buttons report a start position back through onPlay. The file also
 * holds helpers for opening trailers, toggling favourites, formatting and parsing durations,
 * reading JSON strings, and turning an M3U get.php URL into Xtream credentials.
 */
package com.solderel.tv.screens.series

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ScrollState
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// =================== Series Detail Screen ===================

internal val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

/**
 * Gson instance shared at module level. The OkHttp client above it uses a 15 s connect timeout and
 * a 20 s read timeout. Both are internal, so other files in this package's module can reach them.
 */
internal val gson = Gson()

/** Host of the TMDB lookup; -Dsolderel.mediaLookup points it elsewhere. */
internal val MEDIA_LOOKUP: String = System.getProperty("solderel.mediaLookup", "https://api.media-lookup.example")

// Season card sizes
private val SEASON_CARD_W = 120.dp
/**
 * Each season tile is 120 × 170 dp, a portrait card. Every card in the seasons row uses these two
 * constants.
 */
private val SEASON_CARD_H = 170.dp

/**
 * Entry composable for the page. onPlay receives the series, the chosen episode and a start
 * position, which is 0 when playback should start from the beginning. resumeIndex is read only as
 * a key of the progress effect, so changing it re-reads saved progress. onSaved receives the
 * series name after every favourite toggle, whether the series was added or removed.
 */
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
    // Remembered, so one AppPreferences is built per composition and reused across recompositions.
    val prefs = remember { AppPreferences(context) }
    val scope = rememberCoroutineScope()
    // A remembered lambda over I18n.t. Every label on this screen is looked up through it by key.
    val t = remember { { key: String -> I18n.t(key) } }
    // Attached only to the main button of the first episode row, through its requester parameter.
    val firstFocus = remember { FocusRequester() }
    // Shared by the right-hand column, which scrolls with it, and by the back item's focus
    // callback, which animates it back to the top.
    val scrollState = rememberScrollState()

    // ── State ──
    var isSaved      by remember { mutableStateOf(false) }
    // Stays true until loadSeriesDetail returns and drives the "loading info" row.
    var loadingInfo  by remember { mutableStateOf(true) }
    // The loader fills these state objects directly, each only while still empty.
    val loadingSeasState = remember { mutableStateOf(true) }
    // These are kept as MutableState objects rather than delegated vars because loadSeriesDetail
    // needs the holders themselves in order to write into them from another thread.
    val seasonsState     = remember { mutableStateOf<List<SeriesSeason>>(emptyList()) }
    val selSeasonState   = remember { mutableStateOf<SeriesSeason?>(null) }
    val synopsisState    = remember { mutableStateOf<String?>(null) }
    val genreState       = remember { mutableStateOf<String?>(null) }
    val tmdbActorsState  = remember { mutableStateOf<List<CastMember>>(emptyList()) }
    val trailerState     = remember { mutableStateOf<String?>(null) }
    val backdropState    = remember { mutableStateOf<String?>(null) }
    val ratingState      = remember { mutableStateOf<String?>(null) }
    // Only loadingSeas and selSeason are declared as var: the screen writes them too, setting
    // loadingSeas before a load and setting selSeason when a season card is clicked. The other
    // delegates are read-only views.
    var loadingSeas  by loadingSeasState
    var descExpanded by remember { mutableStateOf(false) }
    val seasons      by seasonsState
    var selSeason    by selSeasonState
    val synopsis     by synopsisState
    val genre        by genreState
    val tmdbActors   by tmdbActorsState
    val trailer      by trailerState
    val backdrop     by backdropState
    val rating       by ratingState
    // Keyed by episode id, with values of (position, duration). It holds only the episodes that
    // pass the resume filter below.
    var episodeProgress by remember { mutableStateOf<Map<String, Pair<Long, Long>>>(emptyMap()) } // position, duration

    // Load saved (favorite) state
    LaunchedEffect(series.id) {
        // Re-runs whenever series.id changes and sets isSaved from membership in the stored
        // favourites collection.
        isSaved = series.id in prefs.getSeriesFavorites()
    }

    // Load episode progress (for resume)
    LaunchedEffect(series.id, resumeIndex) {
        // Keeps an entry only if it belongs to this series, its duration is over 10, its position
        // is at least 30, and position/duration is below 0.95. For example, with duration 1000, a
        // position of 400 (0.4) is kept, 960 (0.96) is dropped and 20 is dropped. The duration >
        // 10 test also rules out dividing by zero.
        val progressMap = mutableMapOf<String, Pair<Long, Long>>()
        // Walks every stored progress id and does one lookup per id. The work runs in the effect's
        // coroutine on the composition dispatcher, not on IO.
        prefs.getAllWatchProgressIds().forEach { epId ->
            val wp = prefs.getWatchProgress(epId)
            if (wp != null && wp.seriesId == series.id
                && wp.duration > 10 && wp.position >= 30
                && wp.position.toFloat() / wp.duration < 0.95f
            ) {
                // Stored under the preference id, which EpisodeRow later looks up by ep.id, so the
                // two ids must match for a row to show progress.
                progressMap[epId] = Pair(wp.position, wp.duration)
            }
        }
        // The finished map is assigned in one step, so the UI recomposes once rather than once per
        // entry.
        episodeProgress = progressMap
    }

    // Details logic
    LaunchedEffect(series.id) {
        // Both flags go back to true at the start of each load, so both spinners show while this
        // series id is fetched.
        loadingInfo = true
        loadingSeas = true
        
        // Load details on the IO dispatcher
        withContext(Dispatchers.IO) {
            // withContext suspends this effect until the loader returns. Compose snapshot state
            // may be written from any thread, so the loader writes the holders directly from IO.
            // loadingSeasState is passed in as loadingEpisodes, so clearing the seasons spinner is
            // up to the loader.
            loadSeriesDetail(
                prefs = prefs,
                series = series,
                description = synopsisState,
                genre = genreState,
                backdropUrl = backdropState,
                tmdbRating = ratingState,
                seasons = seasonsState,
                activeSeason = selSeasonState,
                loadingEpisodes = loadingSeasState,
                trailerUrl = trailerState,
                tmdbCast = tmdbActorsState
            )
        }
        
        // Cleared only after loadSeriesDetail has returned and control is back on the effect's
        // dispatcher.
        loadingInfo = false
    }

    // ── Layout ──
    Box(modifier = Modifier.fillMaxSize().background(colors.bg0)) {
        // BLURRED BACKGROUND (Full Screen)
        val displayHero = backdrop ?: series.poster
        // A loaded backdrop takes priority over the series poster. When both are null, only the
        // bg0 fill is drawn.
        if (displayHero != null) {
            // Drawn at 30 % alpha with a 20 dp blur. Modifier.blur has an effect only on Android
            // 12 and newer; on older versions the image is just dimmed.
            AsyncImage(
                model = displayHero,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.3f).blur(20.dp),
                contentScale = ContentScale.Crop
            )
            // Gradient from transparent at the top, to 60 % bg0 at 40 % height, to solid bg0 at
            // the bottom, so the lower part of the page sits on plain background.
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

        Column(modifier = Modifier.fillMaxSize()) {
            // ── TOP BAR: Back button ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Besides going back, gaining focus scrolls the right column to the top, so moving
                // focus up to this item also brings the title back into view.
                SeriesTvFocusItem(
                    onClick = onBack,
                    modifier = Modifier.height(40.dp).clip(RoundedCornerShape(8.dp)),
                    bg = colors.bg2,
                    focusedBg = Color.Transparent,
                    focusedBorder = colors.focusBorder,
                    onFocus = { onScroll(scope, scrollState) },
                ) {
                    Text(
                        t("common.back"),
                        color = colors.textPrimary,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }

            // weight(1f) gives this row all the height left below the top bar.
            Row(modifier = Modifier.weight(1f)) {
                // ── LEFT: Side Poster Card ──
                Box(
                    modifier = Modifier.fillMaxWidth(0.26f).fillMaxHeight(),
                ) {
                    // The poster column takes 26 % of the width. A null or blank poster shows the
                    // emoji placeholder instead of the image and its two fades.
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
                    // The priorities are opposite here: the series' own rating wins over the
                    // loaded rating, but the loaded genre wins over the series category.
                    val displayGenre = genre ?: series.category
                    Row(
                        modifier = Modifier.padding(bottom = 14.dp).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each badge is drawn only when its text is non-blank, so the row can be
                        // empty. It scrolls sideways when the badges overflow.
                        if (!series.year.isNullOrBlank()) SeriesMetaBadge(series.year, colors.textMuted)
                        if (!displayRating.isNullOrBlank()) {
                            // The rating badge is built inline with a green outline and a star
                            // rather than with SeriesMetaBadge.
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
                        // The trailer button appears only once a non-blank trailer URL has been
                        // loaded. A click passes that URL to openUrl.
                        if (!trailer.isNullOrBlank()) {
                            SeriesDetailBtn(
                                label = t("detail.trailer"),
                                color = Color.White,
                                textColor = Color(0xFFCC0000),
                                customIcon = {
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
                        // Always shown. The label, fill colour and heart icon all follow isSaved.
                        SeriesDetailBtn(
                            label = if (isSaved) t("detail.saved") else t("detail.save"),
                            color = if (isSaved) Color(0xFFB71C1C) else Color(0xFFE53935),
                            textColor = Color.White,
                            customIcon = {
                                Icon(
                                    if (isSaved) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White
                                )
                            },
                            onClick = {
                                scope.launch {
                                    // Runs inside the screen's coroutine scope. The callback
                                    // stores the resulting saved flag and then notifies onSaved
                                    // with the series name.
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
                        // Visible while loadingInfo is true, that is, until loadSeriesDetail has
                        // returned.
                        Row(modifier = Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.primary, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(t("detail.loadingInfo"), color = colors.textMuted, fontSize = 13.sp)
                        }
                    }

                    // Mapping null to "" lets a single isNotBlank test cover both a missing and an
                    // empty synopsis.
                    val displaySynopsis = synopsis ?: ""
                    if (displaySynopsis.isNotBlank()) {
                        Column(modifier = Modifier.padding(bottom = 16.dp)) {
                            Text(
                                t("detail.description"),
                                color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 6.dp)
                            )
                            // Collapsed text is capped at 4 lines with an ellipsis.
                            // animateContentSize animates the height change when the text expands
                            // or collapses.
                            Text(
                                displaySynopsis,
                                color = colors.textMuted, fontSize = 15.sp, lineHeight = 23.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = if (descExpanded) Int.MAX_VALUE else 4,
                                modifier = Modifier.animateContentSize()
                            )
                            // The toggle depends on character count, not on measured lines, so a
                            // synopsis of 150 characters or fewer never gets one.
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
                                // At most the first 12 cast members are shown, each in a 90 dp
                                // wide column.
                                tmdbActors.take(12).forEach { actor ->
                                    Column(
                                        modifier = Modifier.width(90.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // profilePath is handed to AsyncImage as-is. A null or
                                        // blank value shows the 👤 placeholder circle.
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
                                        // The character name line is left out when blank, so cards
                                        // in the row can differ in height.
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
                        // Follows loadingSeasState, which the loader controls.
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
                            // Selection compares seasonNum, not object identity, so a reloaded
                            // list with the same numbers keeps its highlight, and two seasons with
                            // the same number would both be highlighted.
                            seasons.forEach { season ->
                                val isSelected = selSeason?.seasonNum == season.seasonNum
                                // A click replaces selSeason, and the episodes section further
                                // down reads it to choose which list to show.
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
                                        // Tried in order: the season cover, then the series
                                        // poster, then the first episode thumbnail that is
                                        // non-blank. Null, blank and duplicate entries are dropped
                                        // inside FallbackAsyncImage.
                                        FallbackAsyncImage(
                                            urls = listOf(
                                                season.coverUrl,
                                                series.poster,
                                                season.episodes.firstOrNull { !it.thumbnail.isNullOrBlank() }?.thumbnail
                                            ),
                                            modifier = Modifier.fillMaxSize()
                                        )
                                        // The darkening toward the bottom sits behind the white
                                        // season label.
                                        Box(
                                            modifier = Modifier.fillMaxSize()
                                                .background(Brush.verticalGradient(
                                                    0f to Color.Transparent, 0.5f to Color.Black.copy(alpha=0.5f), 1f to Color.Black.copy(alpha=0.85f)
                                                ))
                                        )
                                        // A 3 dp primary-coloured strip at the top marks the
                                        // selected card, in addition to its 2 dp border.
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
                    // Episodes appear only when a season is selected and has at least one episode.
                    // The screen never picks a season itself, so the first selection comes from
                    // the loader or from a click.
                    if (activeSeason != null && activeSeason.episodes.isNotEmpty()) {
                        Text(
                            "${activeSeason.episodes.size} ${t("series.detail.episodes")}",
                            color = colors.textMuted, fontSize = 13.sp,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                        // Only index 0 is highlighted and gets firstFocus, and each row looks up
                        // its progress by ep.id.
                        activeSeason.episodes.forEachIndexed { i, ep ->
                            val epProgress = episodeProgress[ep.id]  // Pair<Position, Duration>?
                            EpisodeRow(
                                episode = ep,
                                watched = epProgress,
                                highlighted = i == 0,
                                requester = if (i == 0) firstFocus else null,
                                fallbackThumbnail = series.poster,
                                // null (no saved position) starts at the beginning.
                                onSelect = { pos -> onPlay(series, ep, pos ?: 0L) },
                                colors = colors,
                            )
                        }
                    }

                    // Extra bottom space so the last episode row can scroll clear of the screen
                    // edge.
                    Spacer(Modifier.height(60.dp))
                }
            }
        }
    }
}

/**
 * Shows the first URL that loads successfully. Each failure bumps errorCount, which indexes the
 * next valid URL, and once the list is used up a dark box is drawn instead.
 */
@Composable
fun FallbackAsyncImage(urls: List<String?>, modifier: Modifier, alignment: Alignment = Alignment.Center) {
    // Keyed on urls, and List equality is structural, so a freshly built list with the same
    // contents keeps its counter, while different contents restart at 0.
    var errorCount by remember(urls) { mutableIntStateOf(0) }
    // distinct runs before filter, so duplicates collapse first. For example, [null, "p", "p"]
    // becomes [null, "p"] and then ["p"].
    val validUrls = urls.distinct().filter { !it.isNullOrBlank() }
    // Past the end of the list, getOrNull returns null. For example, a single valid URL that fails
    // sets errorCount to 1, and index 1 is out of range.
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
        // Fallback when no URL is left: a plain #1A1A1A box of the same size.
        Box(modifier = modifier.background(Color(0xFF1A1A1A)))
    }
}

// ================================================================
//  Composable State Helpers
// ================================================================

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Like the flag property above, these extension properties read or write MutableState.value under
 * a type-specific name.
 */
private var MutableState<List<SeriesSeason>>.seasons: List<SeriesSeason>
    get() = value
    set(value) { this.value = value }

/**
 * setSelectedSeason in the playback helpers writes through this property.
 */
private var MutableState<SeriesSeason>.season: SeriesSeason
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.text: String
    get() = value
    set(value) { this.value = value }

/**
 * Read-only view of the cast list held in the state.
 */
private val MutableState<List<CastMember>>.cast: List<CastMember>
    get() = value

/**
 * Read-only view of the progress map held in the state.
 */
private val MutableState<Map<String, Pair<Long, Long>>>.progressMap: Map<String, Pair<Long, Long>>
    get() = value

// ================================================================
//  Scroll Helpers
// ================================================================

private fun onScroll(coroutineScope: CoroutineScope, scrollState: ScrollState) {
    // Each call starts a new coroutine, so a focus callback can start the animated scroll to 0
    // without suspending.
    coroutineScope.launch { scrollState.animateScrollTo(0) }
}

// ================================================================
//  External App Helpers
// ================================================================

// Opens the trailer in the YouTube app, falling back to any app that can view the URL.
private fun openUrl(context: Context, trailerUrl: String?) {
    // Takes the v query parameter of a watch-style URL. For example, "…watch?v=abc" gives "abc"
    // and then "vnd.youtube:abc". A URL without v yields "", and the raw URL is used instead.
    val videoId = Uri.parse(trailerUrl).getQueryParameter("v") ?: ""
    val appIntent = if (videoId.isNotBlank()) {
        Uri.parse("vnd.youtube:$videoId")
    } else {
        Uri.parse(trailerUrl)
    }
    // First attempt is restricted to the YouTube app package. If that app is missing,
    // startActivity throws ActivityNotFoundException and the catch below takes over.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, appIntent).apply {
                setPackage("com.google.android.youtube")
                // NEW_TASK is needed because the context here may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    } catch (e: Exception) {
        // Second attempt: the raw URL with no package set, so any app that can view it may handle
        // it. If nothing can, the exception is swallowed and the click does nothing.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (e2: Exception) { }
    }
}

// Saves or removes the series in the stored favourites and reports the new state.
private suspend fun toggleFavorite(prefs: AppPreferences, series: SeriesItem, isSaved: Boolean, onResult: (Boolean) -> Unit) {
    // The current flag is wrapped in a MutableState so FavoriteToggleAction can write its result
    // into it. The action is built with a null first argument and invoked at once, and whatever
    // value it leaves in saved is what onResult receives.
    val saved = mutableStateOf(isSaved)
    FavoriteToggleAction(null, series, prefs, saved)()
    onResult(saved.value)
}

// ================================================================
//  Episode Playback Helpers
// ================================================================

private fun setSelectedSeason(season: SeriesSeason, selectedSeason: MutableState<SeriesSeason>) {
    // Writes through the .season extension. Because the parameter type is non-nullable, this
    // overload is separate from the nullable one at the end of the file.
    selectedSeason.season = season
}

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
    // watched is (position, duration), and the fill fraction is position/duration. For example,
    // (600, 2400) gives 0.25, so the bar covers a quarter of the thumbnail. A non-positive
    // duration or no entry gives 0, and no bar is drawn.
    val progress = watched?.let { (pos, dur) ->
        if (dur > 0) (pos.toFloat() / dur.toFloat()) else 0f
    } ?: 0f
    // A null or blank episode thumbnail falls back to the series poster. If both are missing, a ▶
    // glyph is drawn.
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
                // The track is a 3 dp translucent black strip along the thumbnail's bottom edge.
                if (progress > 0f) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(Color(0x80000000)),
                    ) {
                        // fillMaxWidth takes a fraction between 0 and 1. The screen's filter keeps
                        // this value below 0.95.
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
                // The duration line appears only when durationSecs is positive. The saved position
                // is passed to the same seconds formatter, giving text such as "12:30 / 45:00"
                // followed by the translated "watched" label.
                if (episode.durationSecs > 0) {
                    Spacer(Modifier.height(4.dp))
                    val total = formatDurSecs(episode.durationSecs)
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
            // With saved progress the row shows two items, resume and from start, and the focus
            // requester goes on resume. Without progress there is a single play item.
            if (watched != null) {
                // Remembered on both watched and onSelect, so the lambda is rebuilt whenever
                // either changes. It sends the saved position.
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
                    focusedBg = colors.primary,
                    focusedBorder = colors.focusBorder,
                ) {
                    Text(
                        "▶ " + I18n.t("series.detail.resume"),
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                }
                // Passes an explicit 0L. The play item below passes null, which the screen also
                // turns into 0.
                val fromStart = remember(onSelect) { { onSelect(0L) } }
                SeriesTvFocusItem(
                    onClick = fromStart,
                    modifier = Modifier
                        .height(38.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    bg = Color(0xFF2E7D32),
                    focusedBg = Color(0xFF2E7D32),
                    focusedBorder = colors.focusBorder,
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
                    focusedBg = colors.primary,
                    focusedBorder = colors.focusBorder,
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

// ── Meta badge ────────────────────────────────────────────────────────────────
@Composable
private fun SeriesMetaBadge(text: String, color: Color) {
    // Pill with a 10 % white fill. Only the text colour varies between badges.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White.copy(alpha = 0.1f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ── YouTube icon ─────────────────────────────────────────────────────────────
@Composable
private fun SeriesYouTubeIcon() {
    // A 24 × 17 dp red rounded box with a small white ▶ centred in it.
    Box(
        Modifier.size(24.dp, 17.dp).clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFFF0000)),
        Alignment.Center
    ) {
        Text("▶", color = Color.White, fontSize = 9.sp, lineHeight = 9.sp)
    }
}

// ── Button ────────────────────────────────────────────────────────────────────
@Composable
private fun SeriesDetailBtn(
    label: String,
    emoji: String = "",
    color: Color,
    textColor: Color,
    borderColor: Color = Color.Transparent,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    customIcon: (@Composable () -> Unit)? = null
) {
    // The focus border always comes from the theme's focusBorder, and the background colour stays
    // the same whether or not the item is focused.
    val c = kenanColors
    // The outline is added only for a non-transparent borderColor, and the focus requester only
    // when one is given.
    SeriesTvFocusItem(
        onClick = onClick,
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(
                if (borderColor != Color.Transparent)
                    Modifier.border(2.dp, borderColor, RoundedCornerShape(8.dp))
                else Modifier
            )
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        bg = color,
        focusedBg = color,
        focusedBorder = c.focusBorder
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A custom icon takes precedence over the emoji
            if (customIcon != null) {
                customIcon()
            } else if (emoji.isNotEmpty()) {
                Text(emoji, color = textColor, fontSize = 16.sp)
            }
            // This 8 dp gap is drawn even when there is neither an icon nor an emoji, which leaves
            // a leading space before the label.
            Spacer(Modifier.width(8.dp))
            Text(label, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ── M3U URL → Xtream credential parser ──────────────

private fun parseXtreamFromM3UUrlDetail(url: String): Triple<String, String, String>? {
    // Any parsing exception, including a malformed URI, ends in null.
    return try {
        val uri = URI(url)
        // Only URLs containing "get.php" are treated as Xtream-style playlists. Anything else, or
        // a URL with no query, gives null.
        if (!url.contains("get.php")) return null
        val query = uri.rawQuery ?: return null
        // Splits the raw query on & and URL-decodes each value, but not the key. A parameter
        // without = maps to "", and a repeated key keeps its last value.
        val params = query.split("&").associate { param ->
            val idx = param.indexOf('=')
            if (idx < 0) param to "" else param.substring(0, idx) to URLDecoder.decode(param.substring(idx + 1), "UTF-8")
        }
        val username = params["username"] ?: return null
        val password = params["password"] ?: return null
        // URI.port is -1 when the URL has no port, and in that case the colon is left out. The
        // path is discarded, and the server is made of scheme, host and port only.
        val port = if (uri.port != -1) ":${uri.port}" else ""
        val server = "${uri.scheme}://${uri.host}$port"
        Triple(server, username, password)
    } catch (e: Exception) { null }
}

/**
 * A playlist that is already typed as xtream, or already has a server, is returned unchanged. So
 * is one with no URL, or one whose URL does not parse into credentials.
 */
internal fun resolvePlaylistForDetail(pl: PlaylistData): PlaylistData {
    if (pl.type == "xtream" || pl.xtreamServer != null) return pl
    val url = pl.url ?: return pl
    val creds = parseXtreamFromM3UUrlDetail(url) ?: return pl
    // copy keeps every other field and switches the type to xtream, filling in server, username
    // and password from the parsed triple.
    return pl.copy(type = "xtream", xtreamServer = creds.first, xtreamUsername = creds.second, xtreamPassword = creds.third)
}

/**
 * Hours appear only when there is at least one hour, and minutes are zero-padded only then. For
 * example, 3725 gives "1:02:05" and 125 gives "2:05".
 */
private fun formatDurSecs(secs: Long): String {
    val h = secs / 3600; val m = (secs % 3600) / 60; val s = secs % 60
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    else "$m:${s.toString().padStart(2, '0')}"
}

/**
 * Reads "s", "m:s" or "h:m:s", trimming each part. For example, "90" gives 90, "2:30" gives 150
 * and "1:02:05" gives 3725. Four or more parts give 0.
 */
internal fun parseDuration(s: String): Long {
    return try {
        // A non-numeric part, including the single empty part produced by "", throws
        // NumberFormatException, and the catch turns that into 0.
        val parts = s.split(":").map { it.trim().toLong() }
        when (parts.size) {
            1 -> parts[0]
            2 -> parts[0] * 60 + parts[1]
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            else -> 0L
        }
    } catch (_: Exception) { 0L }
}

/** Reads a string member, or null when it is missing, JSON null or not readable as a string */
internal fun JsonObject.str(k: String): String? =
    try { get(k)?.takeIf { !it.isJsonNull }?.asString } catch (_: Exception) { null }

/**
 * Attempts a list of image URLs in order; advances to the next URL whenever
 * the current one errors.
 */
@Composable
private fun FallbackAsyncImageRequest(
    urls: List<String?>,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    val context = LocalContext.current
    // Drop null/blank entries and duplicates while preserving order
    val validUrls = remember(urls) { urls.filterNotNull().filter { it.isNotBlank() }.distinct() }
    // Reset to 0 whenever the valid list changes.
    var idx by remember(validUrls) { mutableIntStateOf(0) }
    // An empty list returns early, so nothing at all is drawn, not even a placeholder box.
    val url = validUrls.getOrNull(idx) ?: return   // null → nothing to show
    // A new ImageRequest is built for each URL index, and the listener reads the current idx state
    // when an error arrives.
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .listener(object : ImageRequest.Listener {
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    // Advances only while a later URL exists. When the last URL fails, idx stays
                    // on it and that failed image remains the model.
                    if (idx < validUrls.lastIndex) idx++
                }
            })
            .build()
    }
    AsyncImage(model = request, contentDescription = null, contentScale = contentScale, modifier = modifier)
}

/**
 * These one-line setters each write a state holder's value directly. They are internal, so the
 * loader can use them from other files of the module.
 */
internal fun setSeasonsList(seasons: androidx.compose.runtime.MutableState<List<SeriesSeason>>, value: List<SeriesSeason>) { seasons.value = value }
/**
 * Overloads the private setSelectedSeason above. This version takes nullable state and puts the
 * value second.
 */
internal fun setSelectedSeason(selectedSeason: androidx.compose.runtime.MutableState<SeriesSeason?>, value: SeriesSeason) { selectedSeason.value = value }
internal fun setPlotText(plot: androidx.compose.runtime.MutableState<String?>, value: String?) { plot.value = value }
internal fun setTitleText(titleText: androidx.compose.runtime.MutableState<String>, value: String) { titleText.value = value }
internal fun setCastList(castList: androidx.compose.runtime.MutableState<List<CastMember>>, value: List<CastMember>) { castList.value = value }
internal fun setYearText(yearText: androidx.compose.runtime.MutableState<String>, value: String) { yearText.value = value }
internal fun setGenreText(genreText: androidx.compose.runtime.MutableState<String>, value: String) { genreText.value = value }
internal fun setRatingText(ratingText: androidx.compose.runtime.MutableState<String>, value: String) { ratingText.value = value }
/**
 * The only private setter in this group. It replaces the whole progress map in one write.
 */
private fun setProgressMap(progressMap: androidx.compose.runtime.MutableState<Map<String, Pair<Long, Long>>>, value: Map<String, Pair<Long, Long>>) { progressMap.value = value }
