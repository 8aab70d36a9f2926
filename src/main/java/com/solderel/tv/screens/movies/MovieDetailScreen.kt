/*
 * Renders a TV detail page for one movie: a blurred backdrop, a poster column, and a scrollable
 * info column with title, badges, resume bar, action buttons, description and cast. Each new movie
 * id starts independent effects: one moves focus to the primary play button, one reads the
 * favorite flag, one reads saved watch progress, and one fills per-movie state holders through
 * loadMovieDetails while a loading row is shown. Loaded values win for some fields and only fill
 * gaps for others: the movie's own poster and rating are preferred, while the loaded backdrop and
 * cast list are used when present. Playback, back navigation and favorite changes go to the caller
 * through callbacks, and only the trailer button starts an activity itself. Private helpers draw
 * badges, labelled sections and buttons, and format seconds as clock text.
 */
package com.solderel.tv.screens.movies

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the whole detail page for movie. onPlay receives the movie and a start position: the
 * saved position for continue, 0L for from start, and null for plain play. resumeKey only takes
 * part as a key of the progress effect, so changing it rereads saved progress for the same movie.
 * onFavoriteChange, when given, is called with the movie id after every favorite toggle.
 */
@Composable
fun MovieDetailScreen(
    movie: Movie,
    category: String,
    onBack: () -> Unit,
    onPlay: (Movie, Long?) -> Unit,
    resumeKey: Int = 0,
    onFavoriteChange: ((movieId: String) -> Unit)? = null
) {
    val kc = kenanColors
    val ctx = LocalContext.current
    // remember keeps one AppPreferences instance across recompositions, and the effects and the
    // favorite button all go through it.
    val prefs = remember { AppPreferences(ctx) }
    val scope = rememberCoroutineScope()
    // tr is remembered as one lambda, so recompositions pass the same function. Each call still
    // looks the key up in I18n at that moment.
    val tr = remember { { key: String -> I18n.t(key) } }

    // pf is attached to whichever button is primary: continue watching when progress exists,
    // otherwise play. The focus effect below requests focus through it.
    val pf = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    var isFavorite    by remember { mutableStateOf(false) }
    var resumeProgress by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    var loadingInfo   by remember { mutableStateOf(true) }
    var descExpanded  by remember { mutableStateOf(false) }

    // These holders are created as explicit MutableState objects because loadMovieDetails receives
    // and writes the holders themselves, and the delegated vars below read the same holders.
    // Keying on movie.id resets every value to the new movie's data, or null, when a different
    // movie is shown in place.
    val descriptionState = remember(movie.id) { mutableStateOf(movie.description) }
    val directorState    = remember(movie.id) { mutableStateOf(movie.director) }
    val genreState       = remember(movie.id) { mutableStateOf(movie.genre) }
    val tmdbBackdropState   = remember(movie.id) { mutableStateOf<String?>(null) }
    val tmdbPosterState     = remember(movie.id) { mutableStateOf<String?>(null) }
    val tmdbTrailerUrlState = remember(movie.id) { mutableStateOf<String?>(null) }
    val tmdbCastState       = remember(movie.id) { mutableStateOf<List<CastMember>>(emptyList()) }
    val tmdbRatingState     = remember(movie.id) { mutableStateOf<String?>(null) }
    var description  by descriptionState
    var director     by directorState
    // cast and duration start from the movie's own fields and are not handed to the loader, so
    // they keep those values for the life of this movie id.
    var cast         by remember(movie.id) { mutableStateOf(movie.cast) }
    var genre        by genreState
    var duration     by remember(movie.id) { mutableStateOf(movie.duration) }
    var tmdbBackdrop  by tmdbBackdropState
    var tmdbPoster    by tmdbPosterState
    var tmdbTrailerUrl by tmdbTrailerUrlState
    var tmdbCast      by tmdbCastState
    var tmdbRating    by tmdbRatingState


    LaunchedEffect(movie.id) {
        // requestFocus throws when the requester is not yet attached to a composed node. The 120
        // ms delay gives the primary button time to compose, and the empty catch ignores a miss,
        // so the screen opens without initial focus in that case.
        delay(120); try { pf.requestFocus() } catch (e: Exception) {}
    }
    // The favorite flag is read once per movie id. After that, only the favorite button changes it
    // locally.
    LaunchedEffect(movie.id) { isFavorite = movie.id in prefs.getMovieFavorites() }

    // Watch progress
    LaunchedEffect(movie.id, resumeKey) {
        // Cleared first so a bar from an earlier read does not linger when the new progress fails
        // the checks. Progress is shown only when duration exceeds 10, position is at least 30 and
        // under 95% is watched. For example, duration 1000 with position 960 gives 0.96 and hides
        // the bar, while position 400 gives 0.4 and shows it.
        resumeProgress = null
        val p = prefs.getWatchProgress(movie.id)
        if (p != null && p.duration > 10 && p.position >= 30 && p.position.toFloat() / p.duration < 0.95f)
            resumeProgress = p.position to p.duration
    }

    // Load details
    LaunchedEffect(movie.id) {
        // loadingInfo drives the spinner row in the info column. A fresh helper is created for
        // each movie id.
        loadingInfo = true
        val helper = MoviesViewModelHelper(ctx)
        // coroutineScope returns only after every coroutine launched inside its block completes,
        // so loadingInfo stays true until all detail lookups finish. Cancelling this effect on a
        // new movie id cancels them too.
        coroutineScope {
            loadMovieDetails(movie, helper, descriptionState, directorState, tmdbCastState, genreState, tmdbBackdropState, tmdbTrailerUrlState, tmdbRatingState, tmdbPosterState)
        }
        loadingInfo = false
    }

    val hasResume = resumeProgress != null
    // The movie's own rating wins, and the loaded rating only fills a null. genreDisplay falls
    // back from the loaded genre to the movie category to an empty string, which hides the genre
    // badge.
    val rating = movie.rating ?: tmdbRating
    val genreDisplay = genre ?: movie.category ?: ""

    Box(Modifier.fillMaxSize().background(kc.bg0)) {

        // Blurred backdrop
        (tmdbBackdrop ?: movie.poster)?.let { url ->
            AsyncImage(url, null, modifier = Modifier.fillMaxSize().alpha(0.3f).blur(20.dp), contentScale = ContentScale.Crop)
            // The backdrop prefers the loaded backdrop and falls back to the poster, drawn at 30%
            // opacity with a 20 dp blur. This gradient fades it into bg0 toward the bottom so text
            // stays readable.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent, 0.4f to kc.bg0.copy(0.6f), 1f to kc.bg0)))
        }

        Column(Modifier.fillMaxSize()) {
            // ── Top bar ──────────────────────────────────────────────────────
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Focusing the back button scrolls the info column to the top, so moving focus up
                // from lower content brings the title back into view.
                TvFocusItem(onClick = onBack, modifier = Modifier.height(40.dp).clip(RoundedCornerShape(8.dp)), normalColor = kc.bg2, focusColor = Color.Transparent, focusBorder = kc.focusBorder, onFocused = { scope.launch { scrollState.scrollTo(0) } }) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("←", color = kc.textPrimary, fontSize = 16.sp)
                        Spacer(Modifier.width(6.dp))
                        Text(tr("detail.back"), color = kc.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // ── Hero + content ───────────────────────────────────────────────
            Row(Modifier.weight(1f)) {
                // Poster
                Box(Modifier.fillMaxWidth(0.33f).fillMaxHeight()) {
                    // Unlike the backdrop, the hero poster prefers the movie's own non-blank
                    // poster and uses the loaded poster only as a fallback. The two gradients fade
                    // its right and bottom 30% into bg0. With no usable URL, a placeholder tile is
                    // drawn instead.
                    val heroPoster = movie.poster?.takeIf { it.isNotBlank() } ?: tmdbPoster
                    if (!heroPoster.isNullOrBlank()) {
                        AsyncImage(heroPoster, movie.name, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)), contentScale = ContentScale.Crop)
                        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to Color.Transparent, 0.7f to Color.Transparent, 1f to kc.bg0)))
                        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent, 0.7f to Color.Transparent, 1f to kc.bg0)))
                    } else {
                        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)).background(kc.bg2), contentAlignment = Alignment.Center) { Text("🎬", fontSize = 64.sp) }
                    }
                }

                // Info column
                Column(Modifier.weight(1f).verticalScroll(scrollState).padding(horizontal = 20.dp, vertical = 8.dp).padding(bottom = 60.dp)) {

                    // Title
                    Text(movie.name, color = kc.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 42.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 12.dp))

                    // Meta row
                    Row(Modifier.padding(bottom = 16.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Badges appear in a fixed order (year, rating, duration, genre), each
                        // only when non-blank. The row scrolls sideways if they overflow.
                        movie.year?.takeIf { it.isNotBlank() }?.let { MetaBadge(it, kc.textMuted) }
                        rating?.takeIf { it.isNotBlank() }?.let {
                            Row(Modifier.clip(RoundedCornerShape(6.dp)).border(1.dp, Color(0xFF21D07A), RoundedCornerShape(6.dp)).background(Color(0x2221D07A)).padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("★", color = Color(0xFF21D07A), fontSize = 13.sp)
                                Spacer(Modifier.width(5.dp))
                                Text(it, color = Color(0xFF21D07A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        duration?.takeIf { it.isNotBlank() }?.let { MetaBadge(it, kc.textMuted) }
                        if (genreDisplay.isNotBlank()) MetaBadge(genreDisplay, kc.primary)
                    }

                    // Resume bar
                    resumeProgress?.let { (pos, dur) ->
                        val progress = if (dur > 0) pos.toFloat() / dur else 0f
                        // progress is a 0 to 1 fraction used as the filled width. For example, pos
                        // 600 and dur 2400 fill a quarter of the track and print 10:00 / 40:00.
                        // The dur > 0 check avoids dividing by zero.
                        Column(Modifier.padding(bottom = 12.dp)) {
                            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(kc.bg2)) {
                                Box(Modifier.fillMaxHeight().fillMaxWidth(progress).background(kc.primary))
                            }
                            Spacer(Modifier.height(4.dp))
                            Text("${formatTime(pos)} / ${formatTime(dur)}", color = kc.textMuted, fontSize = 12.sp)
                        }
                    }

                    // Buttons
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(if (hasResume) 6.dp else 10.dp), verticalAlignment = Alignment.Top) {
                        // With resume data, two compact buttons replace the single play button and
                        // the row tightens from 10 dp to 6 dp spacing. The trailer and favorite
                        // buttons also switch to compact. The !! on resumeProgress relies on this
                        // branch being composed only when hasResume was true.
                        if (hasResume) {
                            DetailButton(tr("detail.continueWatching"), "▶", kc.primary, Color.White, compact = true, onClick = { onPlay(movie, resumeProgress!!.first) }, focusRequester = pf)
                            DetailButton(tr("detail.fromStart"), "↺", Color(0xFF2E7D32), Color.White, compact = true, onClick = { onPlay(movie, 0L) })
                        } else {
                            DetailButton(tr("detail.play"), "▶", kc.primary, Color.White, focusRequester = pf, onClick = { onPlay(movie, null) })
                        }
                        if (!tmdbTrailerUrl.isNullOrBlank()) {
                            // If the trailer URL has a v query parameter, it is turned into a
                            // vnd.youtube URI aimed at the YouTube app package. If that launch
                            // throws, for instance when the app is absent, the raw URL is opened
                            // with any handler. A second failure is ignored.
                            DetailButton(tr("detail.trailer"), "", Color(0xFFFFFFFF.toInt()), Color(0xFFCC0000.toInt()), compact = hasResume, onClick = {
                                val ytUrl = tmdbTrailerUrl; val videoId = Uri.parse(ytUrl).getQueryParameter("v") ?: ""
                                val startIntent = if (videoId.isNotBlank()) Uri.parse("vnd.youtube:$videoId") else Uri.parse(ytUrl)
                                try { ctx.startActivity(Intent(Intent.ACTION_VIEW, startIntent).apply { setPackage("com.google.android.youtube"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) }
                                catch (e: Exception) { try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ytUrl)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) } catch (e1: Exception) {} }
                            }, customIcon = { YouTubeIcon() })
                        }
                        // Removal and addition both write to prefs before the local flag flips.
                        // onFavoriteChange fires on both.
                        DetailButton(tr(if (isFavorite) "detail.saved" else "detail.save"), "", Color(if (isFavorite) 0xFFB71C1C else 0xFFE53935), Color.White, compact = hasResume, onClick = { scope.launch { if (isFavorite) { prefs.removeMovieFavorite(movie.id); isFavorite = false; onFavoriteChange?.invoke(movie.id) } else { prefs.addMovieFavorite(movie.id); isFavorite = true; onFavoriteChange?.invoke(movie.id) } } }, customIcon = { Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, Modifier.size(if (hasResume) 15.dp else 18.dp), tint = Color.White) })
                    }

                    // The spinner row shows while the detail effect runs. Fields already present
                    // on the movie render below it in the meantime.
                    if (loadingInfo) {
                        Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = kc.primary, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(tr("detail.loadingInfo"), color = kc.textMuted, fontSize = 13.sp)
                        }
                    }

                    // Description
                    val desc = description ?: ""
                    // The text is clamped to 4 lines until expanded, and animateContentSize
                    // animates the height change. The expand toggle is composed only when the text
                    // is longer than 150 characters.
                    if (desc.isNotBlank()) {
                        Column(Modifier.padding(bottom = 16.dp)) {
                            Text(tr("detail.description"), color = kc.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 6.dp))
                            Text(desc, color = kc.textMuted, fontSize = 15.sp, lineHeight = 23.sp, maxLines = if (descExpanded) Int.MAX_VALUE else 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.animateContentSize())
                            if (desc.length > 150) TvFocusItem(onClick = { descExpanded = !descExpanded }, modifier = Modifier.height(32.dp).padding(top = 6.dp), normalColor = Color.Transparent, focusColor = Color.Transparent, focusBorder = kc.focusBorder) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The collapsed label carries an outline so it reads as a
                                    // button. When expanded, it shows plain text.
                                    Text(if (descExpanded) "▲ ${tr("detail.collapse")}" else "▼ ${tr("detail.expand")}", color = kc.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.then(if (!descExpanded) Modifier.border(1.dp, kc.primary, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp) else Modifier))
                                }
                            }
                        }
                    }

                    if (!director.isNullOrBlank()) InfoSection(tr("detail.director"), director!!, kc)
                    // Plain cast text from the movie is shown only while the loaded cast list is
                    // empty. Once that list arrives, the portrait row below replaces it.
                    if (!cast.isNullOrBlank() && tmdbCast.isEmpty()) InfoSection(tr("detail.cast"), cast!!, kc)

                    if (tmdbCast.isNotEmpty()) {
                        Column(Modifier.padding(bottom = 16.dp)) {
                            Text(tr("detail.cast"), color = kc.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 8.dp))
                            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                // At most 12 cast members are shown. Each tile is focusable so
                                // D-pad focus can move across the row. A missing profile image
                                // gets a circular placeholder, and the character line is omitted
                                // when blank.
                                tmdbCast.take(12).forEach { m ->
                                    Column(Modifier.width(90.dp).focusable(), horizontalAlignment = Alignment.CenterHorizontally) {
                                        if (!m.profilePath.isNullOrBlank()) AsyncImage(m.profilePath, m.name, modifier = Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                                        else Box(Modifier.size(72.dp).clip(CircleShape).background(kc.bg2), contentAlignment = Alignment.Center) { Text("👤", fontSize = 28.sp) }
                                        Text(m.name, color = kc.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
                                        if (m.character.isNotBlank()) Text(m.character, color = kc.textMuted, fontSize = 10.sp, textAlign = TextAlign.Center, lineHeight = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }

                    // Together with the column's 60 dp bottom padding, this leaves room below the
                    // last section when scrolled to the end.
                    Spacer(Modifier.height(60.dp))
                }
            }
        }
    }
}

// ─── Helpers ─────────────────────────────────────────────────────────────────

@Composable private fun MetaBadge(text: String, color: Color) {
    // The badge background is white at 10% alpha, so it tints whatever lies behind instead of
    // using a theme colour.
    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(Color.White.copy(0.1f)).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Uses the same heading style as the description block, but the value is never truncated.
 */
@Composable private fun InfoSection(title: String, value: String, kc: KenanColors) {
    Column(Modifier.padding(bottom = 16.dp)) {
        Text(title, color = kc.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 6.dp))
        Text(value, color = kc.textMuted, fontSize = 15.sp, lineHeight = 23.sp)
    }
}

/**
 * Draws a small red rounded rectangle with a white play glyph, used as the trailer button icon.
 * Unlike the other helpers, it is public.
 */
@Composable
fun YouTubeIcon() {
    Box(Modifier.size(width = 24.dp, height = 17.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFFFF0000.toInt())), contentAlignment = Alignment.Center) {
        Text("▶", color = Color.White, fontSize = 9.sp, lineHeight = 9.sp)
    }
}

/**
 * Wraps TvFocusItem at a fixed height: 38 dp when compact, 46 dp otherwise. focusColor equals bg,
 * so focus is signalled only by focusBorder. The border is added only for a non-transparent
 * borderColor, and focusRequester is attached only when given. customIcon takes precedence over
 * emoji, and the 6 dp spacer is drawn even when neither is present.
 */
@Composable
private fun DetailButton(label: String, emoji: String = "", bg: Color, fg: Color, borderColor: Color = Color.Transparent, onClick: () -> Unit, focusRequester: FocusRequester? = null, customIcon: @Composable (() -> Unit)? = null, compact: Boolean = false) {
    val kc = kenanColors
    TvFocusItem(onClick = onClick, modifier = Modifier.height(if (compact) 38.dp else 46.dp).clip(RoundedCornerShape(8.dp)).then(if (borderColor != Color.Transparent) Modifier.border(2.dp, borderColor, RoundedCornerShape(8.dp)) else Modifier).then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier), normalColor = bg, focusColor = bg, focusBorder = kc.focusBorder) {
        Row(Modifier.padding(horizontal = if (compact) 12.dp else 20.dp, vertical = if (compact) 7.dp else 11.dp), verticalAlignment = Alignment.CenterVertically) {
            if (customIcon != null) customIcon()
            else if (emoji.isNotEmpty()) Text(emoji, color = fg, fontSize = if (compact) 13.sp else 16.sp)
            Spacer(Modifier.width(6.dp))
            Text(label, color = fg, fontSize = if (compact) 13.sp else 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Converts a count of seconds to clock text, adding hours only when there is at least one hour.
 * For example, 3725 gives h 1, m 2, s 5 and prints 1:02:05, while 125 prints 2:05. Minutes are
 * zero-padded only when hours are shown.
 */
private fun formatTime(secs: Long): String { val h = secs / 3600; val m = (secs % 3600) / 60; val s = secs % 60; return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}" else "$m:${s.toString().padStart(2, '0')}" }
