/*
 * Loads a playlist's catalogue while showing progress for four stages: live channels, movies,
 * series and the programme guide (EPG). It calls onDone when loading finishes, and shows an error
 * panel when nothing could be loaded. One LaunchedEffect, keyed on retryKey and pass, picks the
 * playlist and may skip the work when a fresh movie cache and stored counts exist. Otherwise it
 * queries the Xtream API (up to three attempts per stage) or downloads and parses an M3U file,
 * then writes counts and movie lists to AppMovieCache, JSON files and AppPreferences. It then sets
 * epgWorkRequested, which starts a second effect that runs a WorkManager job and polls it. Compose
 * state shared by both effects drives the stage rows, the animated bar and the Retry/Back panel.
 */
package com.solderel.tv.screens

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.R
import com.solderel.tv.data.api.XmltvEpgRepo
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.XtreamMovie
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.work.EpgRefreshWorker
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.m3uTitle
import com.solderel.tv.screens.movies.AppMovieCache
import com.solderel.tv.ui.components.LiveTVIcon
import com.solderel.tv.ui.components.MoviesIcon
import com.solderel.tv.ui.components.SeriesIcon
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import android.content.Context
import com.google.gson.Gson
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.screens.movies.Movie
import java.io.BufferedReader
import java.net.URI
import java.net.URLDecoder
import com.solderel.tv.data.api.IptvHttpClient
import java.io.IOException
import okhttp3.Request
import java.util.Locale

/**
 * Four hours in milliseconds (4 × 3 600 000).
 */
private const val LOADING_CACHE_TTL_MS = 14_400_000L
private const val LOADING_CACHE_VER = "v2"
/**
 * Attempts per Xtream stage: the retry loops run while the counter, starting at 1, stays below
 * MAX_STAGE_RETRIES + 1, so 3 attempts with a 2 s pause between them and none after the last.
 */
private const val MAX_STAGE_RETRIES = 3

// Short count label: 1.2M, 3.4k, 999
private fun Int.fmtCount(): String = when {
    // Locale.US fixes the decimal point as '.', so the ".0M" replace works on any device locale;
    // 1_234_567 gives "1.2M" and 2_000_000 gives "2.0M" and then "2M".
    this >= 1_000_000 -> "%.1fM".format(Locale.US, this / 1_000_000.0).replace(".0M", "M")
    // For example, 3_400 gives "3.4k" and 3_000 gives "3.0k" and then "3k"; values below 1 000 are
    // printed as plain integers.
    this >= 1_000 -> "%.1fk".format(Locale.US, this / 1000.0).replace(".0k", "k")
    else -> toString()
}

/**
 * Hosts the whole load sequence. forceRefresh bypasses the fresh-cache shortcut and makes the
 * chain walk every merged playlist. fromPlaylistManager changes only the label of the error
 * panel's Back button. onDone is called once loading ends or there is nothing to load, and onBack
 * is wired to the system back key, the Cancel chip and the error Back button.
 */
@Composable
fun LoadingScreen(
    forceRefresh: Boolean = false,
    fromPlaylistManager: Boolean = false,
    onDone: () -> Unit,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current

    // Per-stage state
    var liveStatus        by remember { mutableStateOf(StageStatus.LOADING) }
    // The other stages start as PENDING (muted label, no indicator) until the chain reaches them;
    // live starts as LOADING because it is the first stage to run.
    var moviesStatus      by remember { mutableStateOf(StageStatus.PENDING) }
    var seriesStatus      by remember { mutableStateOf(StageStatus.PENDING) }
    var epgStatus         by remember { mutableStateOf(StageStatus.PENDING) }

    // Overall progress 0f..1f
    var progress          by remember { mutableStateOf(0f) }
    // Counts shown in the stage rows; a value of 0 hides the count text, and the row then shows
    // either the problem text or nothing.
    var liveCount         by remember { mutableIntStateOf(0) }
    var moviesCount       by remember { mutableIntStateOf(0) }
    var seriesCount       by remember { mutableIntStateOf(0) }
    var epgCount          by remember { mutableIntStateOf(0) }

    // Hand-off flag: the load chain sets it true after the last stage, and that change starts the
    // EPG effect, which is keyed on this value.
    var epgWorkRequested  by remember { mutableStateOf(false) }
    // A non-null value switches the UI to the error panel, hides the Cancel chip and percentage,
    // and moves focus to Retry.
    var errorMsg          by remember { mutableStateOf<String?>(null) }
    // Tells whether the fatal error came from failed requests rather than an empty result; it is
    // set here but only read for display selection in the chain itself.
    var isNetErr          by remember { mutableStateOf(false) }
    // Incremented by the Retry button. Because it is a key of the load effect, the change cancels
    // and restarts that effect. Any non-zero value also disables the fresh-cache shortcut.
    var retryKey          by remember { mutableIntStateOf(0) }
    // 0 = the active playlist, then each merged one (a refresh loads them all)
    var pass              by remember { mutableIntStateOf(0) }

    // Three requesters: the root box, the top-left Cancel chip (attached only while there is no
    // error) and the Retry button (attached only on the error panel).
    val rootFocus = remember { FocusRequester() }
    val cancelFr  = remember { FocusRequester() }
    val retryFr   = remember { FocusRequester() }

    // Give the screen focus on entry
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a node; the catch keeps that
        // from crashing the screen.
        try { rootFocus.requestFocus() } catch (_: Throwable) {}
    }

    // Focus Cancel while loading, Retry once an error is shown
    LaunchedEffect(epgStatus, errorMsg, retryKey) {
        // The short wait lets the recomposition caused by the key change attach the target
        // requester before focus is requested, since Cancel and Retry are shown under opposite
        // errorMsg conditions.
        delay(80)
        try {
            if (errorMsg == null) {
                cancelFr.requestFocus()
            } else {
                retryFr.requestFocus()
            }
        } catch (_: Throwable) {}
    }

    // Smooths every jump in progress over 700 ms, so values set back-to-back (0.2 then 0.75) glide
    // instead of snapping; the bar and percentage read this animated value.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 700, easing = FastOutSlowInEasing),
        label = "prog"
    )

    // Single launch (or retry) chain
    LaunchedEffect(retryKey, pass) {
        // Reset state on retry
        liveStatus = StageStatus.LOADING; moviesStatus = StageStatus.PENDING
        // All state is reset at the start of each run, so a retry or the next pass starts from an
        // empty screen rather than showing counts from the previous playlist.
        seriesStatus = StageStatus.PENDING; epgStatus = StageStatus.PENDING
        progress = 0f; liveCount = 0; moviesCount = 0
        seriesCount = 0; epgCount = 0; epgWorkRequested = false; errorMsg = null
        isNetErr = false

        try {
            // The preferences are read fresh on every run, so a retry picks up playlist changes
            // made since the screen opened.
            val prefs = AppPreferences(context)
            val playlists = prefs.getAllPlaylists()
            val activeIdx = prefs.getActivePlaylistIndex()
            val folderIdxs = prefs.getActivePlaylists()
            // The first entry of the active-playlists list is dropped; the rest are the merged
            // playlists, visited at pass 1, 2, …. For example, indices [2, 5, 7] give the
            // playlists at 5 and 7, and an index with no playlist is skipped by mapNotNull.
            val folderPlaylists = folderIdxs.drop(1).mapNotNull { playlists.getOrNull(it) }

            val deletedFp  = prefs.getDeletedFingerprint()
            // At pass 0, getOrNull(-1) is null, so the active index is used; pass n > 0 takes
            // folderPlaylists[n-1]. If neither exists, the stored single playlist is used, but
            // only when its fingerprint differs from the deleted one.
            val active     = folderPlaylists.getOrNull(pass - 1) ?: playlists.getOrNull(activeIdx)
                ?: prefs.getPlaylist()?.takeIf { p ->
                    val fp = if (p.type == "xtream") "xt|${p.xtreamServer}|${p.xtreamUsername}"
                             else "m3u|${p.url}"
                    // The fingerprint is "xt|server|user" for Xtream playlists and "m3u|url" for
                    // others, so a playlist removed by the user is not reloaded from the legacy
                    // slot.
                    fp != deletedFp
                }

            // No playlist: finish right away
            if (active == null) { onDone(); return@LaunchedEffect }

            // First load: skip when the cached catalogue is still fresh and counts are stored
            if (!forceRefresh && retryKey == 0) {
                // Freshness is checked against the timestamp file written by loadingSaveCache;
                // hasFreshMoviesCache resolves the playlist first, so the cache key matches the
                // one used by the Xtream branch.
                val freshMovies = withContext(Dispatchers.IO) {
                    hasFreshMoviesCache(context, active)
                }
                if (freshMovies) {
                    // This key expression is the same one the Xtream branch saves under (both use
                    // the unresolved active playlist), so a stored stats entry from a previous
                    // Xtream load is found here.
                    val accountKey = active.xtreamUsername ?: active.name ?: active.url ?: "default"
                    val hasCounts = withContext(Dispatchers.IO) { prefs.getAccountInfo(accountKey) }
                    // The shortcut needs both a fresh movie cache and saved counts; a cache
                    // without counts still goes through the full load so the counts get stored.
                    if (hasCounts != null) { onDone(); return@LaunchedEffect }
                }
            }

            // Resolve to Xtream if possible
            val resolved = loadingResolveXtream(active)

            // A non-null result means Xtream credentials are known, either given directly or
            // parsed from a get.php URL; anything else is treated as an M3U/M3U8 download.
            if (resolved != null) {
                val api = XtreamApi(resolved)
                // The key comes from the resolved playlist so that it takes the "v2_x_" form even
                // when the user saved a get.php URL.
                val cacheKey = loadingBuildCacheKey(resolved)
                var netErr = false

                // ── Channels via Xtream API ──
                liveStatus = StageStatus.LOADING
                progress = 0.05f
                var liveN = 0
                var liveFailed = false
                var chAttempt = 1
                // A count of 0 is retried just like an exception, because the break only happens
                // on a positive count.
                while (chAttempt < MAX_STAGE_RETRIES + 1) {
                    liveFailed = false
                    liveN = try {
                        withContext(Dispatchers.IO) { api.countLive() }
                    } catch (e: Throwable) {
                        liveFailed = true
                        0
                    }
                    if (liveN > 0) break
                    if (chAttempt < MAX_STAGE_RETRIES) delay(2000L)
                    chAttempt++
                }
                liveCount = liveN
                // liveFailed is reset at the start of each attempt, so it reflects only the last
                // attempt. WARNING means the final attempt threw and nothing was counted; a clean
                // zero is shown as DONE.
                liveStatus = if (liveFailed && liveN == 0) StageStatus.WARNING else StageStatus.DONE
                // netErr collects failures across stages and later decides between the
                // no-connection and invalid-credentials messages.
                if (liveFailed) netErr = true
                progress = 0.2f

                // ── Movies via Xtream API ──
                moviesStatus = StageStatus.LOADING
                // Creep the bar forward while the request runs
                val fakeJob = launch {
                    // Adds 0.01 every 300 ms from 0.2 up to 0.7, which is about 50 steps or 15 s.
                    // The loop stops at 0.7 on its own, or earlier when cancelled after the movie
                    // request.
                    while (progress < 0.7f) {
                        delay(300L)
                        progress += 0.01f
                    }
                }
                var movieList: List<XtreamMovie> = emptyList()
                var moviesFailed = false
                var mvAttempt = 1
                // Here a null list counts as failure and triggers another attempt, unlike the
                // count stages, where a zero result also triggers one.
                while (mvAttempt < MAX_STAGE_RETRIES + 1) {
                    moviesFailed = false
                    val result = try {
                        withContext(Dispatchers.IO) {
                            // The flag is set inside the IO block so a null result is marked as
                            // failed even though no exception is thrown.
                            api.getMovies().also { if (it == null) moviesFailed = true }
                        }
                    } catch (e: Throwable) {
                        moviesFailed = true
                        null
                    }
                    if (result != null) {
                        movieList = result
                        break
                    }
                    if (mvAttempt < MAX_STAGE_RETRIES) delay(2000L)
                    mvAttempt++
                }
                // Only the last attempt's outcome is kept, because the flag is cleared at the top
                // of each loop pass.
                if (moviesFailed) netErr = true
                // The creep job must be stopped before progress is set to 0.75, otherwise it could
                // keep adding steps while progress is still below 0.7.
                fakeJob.cancel()
                moviesCount = movieList.size
                // The caches hold Movie entries with their category names, as the Movies screen reads them.
                val catNames = try {
                    // A failed category request only leaves the category names blank; it does not
                    // mark the movie stage as failed.
                    withContext(Dispatchers.IO) { api.getMovieCategories() }.associate { it.categoryId to it.categoryName }
                } catch (e: Throwable) { emptyMap() }
                // toMovie is a member extension of XtreamApi, so it is called inside with(api); a
                // movie whose category id has no name gets "".
                val cachedMovies = movieList.map { with(api) { it.toMovie(catNames[it.categoryId] ?: "") } }
                // Full list is written to disk in the background
                if (!moviesFailed) GlobalScope.launch(Dispatchers.IO) {
                    // This runs in GlobalScope so the write outlives the screen and the effect,
                    // even if onDone navigates away at once. Skipping it after a failure keeps an
                    // older cache file and its timestamp untouched.
                    loadingSaveCache(context, cacheKey, cachedMovies)
                }
                // Capped at 5000 items. For example, 12 000 movies give a 5000-item preview,
                // placed in AppMovieCache, while the full 12 000 go to disk in the background.
                val preview = if (cachedMovies.size > 5000) cachedMovies.take(5000) else cachedMovies
                // The in-memory cache holds the preview under the same key as the disk file, so
                // the Movies screen can show data before the background write ends.
                AppMovieCache.set(cacheKey, preview)
                // A movie list that arrived on an earlier attempt counts as DONE even if a later
                // check reported a failure; WARNING needs both a failure and an empty list.
                moviesStatus = if (moviesFailed && movieList.isEmpty()) StageStatus.WARNING else StageStatus.DONE
                progress = 0.75f

                // ── Series via Xtream API ──
                seriesStatus = StageStatus.LOADING
                var seriesN = 0
                var seriesFailed = false
                var srAttempt = 1
                // Same retry rules as the live stage: up to 3 attempts with 2 s pauses, and a zero
                // count is retried.
                while (srAttempt < MAX_STAGE_RETRIES + 1) {
                    seriesFailed = false
                    seriesN = try {
                        withContext(Dispatchers.IO) { api.countSeries() }
                    } catch (e: Throwable) {
                        seriesFailed = true
                        0
                    }
                    if (seriesN > 0) break
                    if (srAttempt < MAX_STAGE_RETRIES) delay(2000L)
                    srAttempt++
                }
                if (seriesFailed) netErr = true
                seriesCount = seriesN
                seriesStatus = if (seriesFailed && seriesN == 0) StageStatus.WARNING else StageStatus.DONE
                progress = 0.85f

                // Nothing at all → fatal
                if (liveCount == 0 && moviesCount == 0 && seriesCount == 0) {
                    // Reached only when all three counts are 0. Any request failure gives the
                    // no-connection text; clean empty answers are taken as bad credentials.
                    isNetErr = netErr
                    errorMsg = if (netErr) I18n.t("loading.errNoConnection")
                               else I18n.t("loading.errInvalidCredentials")
                    return@LaunchedEffect
                }
                // The stats are saved under the key the fresh-cache shortcut looks up, which lets
                // the next normal start skip loading.
                val accountKey = active.xtreamUsername ?: active.name ?: active.url ?: "default"
                // The stats are built as a hand-written JSON object with the three counts and a
                // null expiry, for example
                // {"channels":120,"movies":3400,"series":85,"expiry":null}.
                val stats = "{\"channels\":$liveCount,\"movies\":$moviesCount,\"series\":$seriesCount,\"expiry\":null}"
                // Stats are saved only when at least one count is non-zero, because the fatal
                // branch above returns first.
                withContext(Dispatchers.IO) { prefs.saveAccountInfo(accountKey, stats) }

            } else {
                // M3U / M3U8 playlist
                val m3uUrl = active.url ?: run { onDone(); return@LaunchedEffect }

                // The M3U path makes a single request with no retry loop. All three counts come
                // from that one download, so the stages below only change status to pace the
                // display.
                liveStatus = StageStatus.LOADING
                progress = 0.05f
                // Creep the bar forward while the playlist downloads
                val fakeDown = launch {
                    // Creeps from 0.05 to 0.2 at 0.01 per 300 ms, about 4.5 s, while the file
                    // downloads.
                    while (progress < 0.2f) {
                        delay(300L)
                        progress += 0.01f
                    }
                }
                var netFailed = false
                // loadingFetchM3u throws on non-2xx responses and I/O errors, and both end up here
                // as an empty triple with netFailed set.
                val (liveN, movieList, seriesN) = try {
                    withContext(Dispatchers.IO) { loadingFetchM3u(m3uUrl) }
                } catch (e: Exception) {
                    netFailed = true
                    Triple(0, emptyList(), 0)
                }
                // The creep is stopped before progress is set to 0.22, so the bar does not keep
                // adding steps from the download phase.
                fakeDown.cancel()
                liveCount = liveN
                // In this branch stages are marked DONE even after a failed download; a total
                // failure shows up only through the fatal check below.
                liveStatus = StageStatus.DONE
                progress = 0.22f
                moviesStatus = StageStatus.LOADING
                moviesCount = movieList.size
                // The key is built from the unresolved playlist, so it takes the "v2_m_" form
                // based on the URL's hash.
                val m3uKey = loadingBuildCacheKey(active)
                // Unlike the Xtream branch, this write is awaited on IO before moving on, and no
                // in-memory preview is set.
                if (!netFailed) withContext(Dispatchers.IO) { loadingSaveCache(context, m3uKey, movieList) }
                moviesStatus = StageStatus.DONE
                progress = 0.75f
                seriesStatus = StageStatus.LOADING
                seriesCount = seriesN
                seriesStatus = StageStatus.DONE
                progress = 0.85f
                // Nothing at all → fatal
                if (liveCount == 0 && moviesCount == 0 && seriesCount == 0) {
                    // A failed download gives the no-connection text; a file that downloaded but
                    // held no recognised entries gives the empty-playlist text.
                    isNetErr = netFailed
                    errorMsg = if (netFailed) I18n.t("loading.errNoConnection")
                               else I18n.t("loading.errEmptyPlaylist")
                    return@LaunchedEffect
                }
                // Saved under name ?: url, without the Xtream username part, because a playlist
                // reaching this branch has no usable credentials.
                val playlistKey = active.name ?: active.url ?: "default"
                val stats = "{\"channels\":$liveCount,\"movies\":$moviesCount,\"series\":$seriesCount,\"expiry\":null}"
                withContext(Dispatchers.IO) { prefs.saveAccountInfo(playlistKey, stats) }
            }

            // A refresh goes on with the next merged playlist before the EPG stage.
            if (forceRefresh && pass < folderPlaylists.size) { pass++; return@LaunchedEffect }
            // EPG stage is handled by the effect below
            epgStatus = StageStatus.LOADING
            // The state change re-keys the EPG effect below, which then enqueues the worker; EPG
            // starts only after the last pass of a refresh.
            epgWorkRequested = true
        } catch (e: Exception) {
            // Any exception thrown outside the per-stage catches, such as a preference read or a
            // cache write, ends the run here as a network-style error.
            isNetErr = true
            // The exception's own message is shown when it has one, otherwise the localized
            // unknown-error text.
            errorMsg = e.localizedMessage ?: I18n.t("loading.errUnknown")
        }
    }

    // EPG stage: enqueue a one-shot EpgRefreshWorker run and wait until it
    // finishes or 90 s pass, then read the programme count and continue.
    LaunchedEffect(epgWorkRequested) {
        // The effect also runs with false on first composition and after every state reset, and it
        // returns at once in those cases.
        if (!epgWorkRequested) return@LaunchedEffect
        // An error shown by the load chain blocks the EPG stage, so onDone is not called from here
        // while the error panel is up.
        if (errorMsg != null) return@LaunchedEffect
        try {
            // The repo is initialised before the worker runs so that lastStats can be read at the
            // end.
            XmltvEpgRepo.init(context.applicationContext)
            val wm = androidx.work.WorkManager.getInstance(context.applicationContext)
            // The network constraint means the worker stays enqueued while offline; the 90 s
            // deadline below lets the screen finish anyway.
            val oneShot = androidx.work.OneTimeWorkRequestBuilder<EpgRefreshWorker>()
                .setConstraints(
                    androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // REPLACE cancels any running or queued job with this unique name, so a new screen run
            // always starts its own worker run.
            wm.enqueueUniqueWork(
                "epg_refresh_one_shot",
                androidx.work.ExistingWorkPolicy.REPLACE,
                oneShot
            )
            // This is a wall-clock deadline; with 500 ms polls it allows about 180 checks before
            // moving on with whatever stats exist.
            val deadline = System.currentTimeMillis() + 90_000L
            while (true) {
                // A failed or empty WorkInfo lookup gives null, which counts as not finished, so
                // only the deadline can end the loop in that case.
                val info = try {
                    withContext(Dispatchers.IO) {
                        wm.getWorkInfosForUniqueWork("epg_refresh_one_shot")
                            .get()
                            .firstOrNull()
                    }
                } catch (_: Throwable) {
                    null
                }
                // Evaluated as (info present and finished) or deadline passed; a finished state
                // includes succeeded, failed and cancelled, so a failed worker also ends the wait.
                if (info != null && info.state.isFinished || System.currentTimeMillis() > deadline) {
                    // Programme count from the repo's last stats line
                    val stats = XmltvEpgRepo.lastStats
                    // Pulls the first "programmes=<digits>" match, so a stats text containing
                    // "programmes=4821" gives 4821; no match or an unparseable number gives 0.
                    val n = Regex("""programmes=(\d+)""").find(stats)
                        ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                    epgCount = n
                    epgStatus = StageStatus.DONE
                    progress = 1f
                    // Short pause so the finished state is visible
                    delay(400)
                    break
                }
                delay(500)
            }
            // onDone is reached from the deadline path too, so navigation does not depend on the
            // worker succeeding.
            onDone()
        } catch (t: Throwable) {
            // Any failure in the WorkManager setup or polling skips EPG, marks it DONE and still
            // calls onDone, so the user is never stuck here.
            Log.w("LoadingScreen", "EPG observe failed, skip", t)
            epgStatus = StageStatus.DONE
            progress = 1f
            delay(150)
            onDone()
        }
    }

    // Back is handled in every state, including the error panel; it calls onBack directly and does
    // not cancel the running effects itself.
    BackHandler { onBack() }

    // Root container
    val kenanColors = kenanColors
    // The root is focusable so that it can take rootFocus on entry before the Cancel chip is
    // requested 80 ms later.
    Box(
        Modifier
            .fillMaxSize()
            .background(kenanColors.bg1)
            .focusRequester(rootFocus)
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // ── Back button — top-left corner ────────────────────
        // Hidden on error screen (Retry + Back in center column instead).
        if (errorMsg == null) {
            // The focus flag is remembered inside this conditional block, so it is dropped when an
            // error hides the chip and starts false again when the chip returns.
            var backFocused by remember { mutableStateOf(false) }
            val backBg    = if (backFocused) kenanColors.bg3 else kenanColors.bg2
            val backBdr   = if (backFocused) 2.dp  else 1.dp
            val backClr   = if (backFocused) kenanColors.primary else kenanColors.textMuted
            val backBdrCl = if (backFocused) kenanColors.focusBorder else kenanColors.bg3
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 20.dp, top = 16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(backBg)
                    .border(backBdr, backBdrCl, RoundedCornerShape(8.dp))
                    .focusRequester(cancelFr)
                    .onFocusChanged { backFocused = it.isFocused }
                    .clickable(onClick = onBack)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        imageVector    = Icons.Rounded.ArrowBack,
                        contentDescription = null,
                        modifier       = Modifier.size(15.dp),
                        tint           = backClr
                    )
                    Text(
                        text       = I18n.t("common.cancel"),
                        color      = backClr,
                        fontSize   = 13.sp
                    )
                }
            }
        }

        // The column fills 52 % of the width and scrolls, so the four stage rows and the error
        // panel still fit on shorter screens.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxWidth(0.52f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 16.dp)
        ) {
            // ── Logo ──────────────────────────────────────────
            Image(
                painter            = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier           = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(14.dp))
            )
            Spacer(Modifier.height(8.dp))
            // Brand name row with PRO tag
            Row(
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text       = "Nova TV",
                    color      = kenanColors.textPrimary,
                    fontSize   = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                Box(
                    modifier = Modifier
                        .background(Color(0xFFD4A820), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text      = "PRO",
                        color     = Color(0xFF1A1000),
                        fontSize  = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                text          = I18n.t("loading.premiumStreaming"),
                color         = kenanColors.textMuted,
                fontSize      = 11.sp,
                fontWeight    = FontWeight.SemiBold,
                letterSpacing = 1.5.sp
            )

            Spacer(Modifier.height(12.dp))

            // ── Headline ──────────────────────────────────────
            Text(
                text       = I18n.t("loading.library"),
                color      = kenanColors.textPrimary,
                fontSize   = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text     = I18n.t("loading.wait"),
                color    = kenanColors.textSecondary,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(16.dp))

            // ── Stage rows (4 compact items) ───────────────────
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                modifier            = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                // Each row receives its icon, gradient, accent colour, label, status and optional
                // status text; the status text prefers a positive count over the problem text.
                LoadingStageRow(
                    { LiveTVIcon() },
                    Brush.radialGradient(listOf(Color(0xFF60A5FA), Color(0xFF1D4ED8))),
                    Color(0xFF60A5FA),
                    I18n.t("loading.labelLiveTv"),
                    liveStatus,
                    when {
                        // The localized text holds a "%s" placeholder that is replaced with the
                        // short count, so 3_400 channels fill in "3.4k".
                        liveCount > 0 ->
                            I18n.t("loading.countChannels").replace("%s", liveCount.fmtCount())
                        liveStatus == StageStatus.WARNING ->
                            I18n.t("loading.stageProblem")
                        else -> null
                    }
                )
                LoadingStageRow(
                    { MoviesIcon() },
                    Brush.radialGradient(listOf(Color(0xFFF87171), Color(0xFFB91C1C))),
                    Color(0xFFF87171),
                    I18n.t("loading.labelMovies"),
                    moviesStatus,
                    when {
                        moviesCount > 0 ->
                            I18n.t("loading.countMovies").replace("%s", moviesCount.fmtCount())
                        moviesStatus == StageStatus.WARNING ->
                            I18n.t("loading.stageProblem")
                        else -> null
                    }
                )
                LoadingStageRow(
                    { SeriesIcon() },
                    Brush.radialGradient(listOf(Color(0xFFC084FC), Color(0xFF6D28D9))),
                    Color(0xFFC084FC),
                    I18n.t("loading.labelSeries"),
                    seriesStatus,
                    when {
                        seriesCount > 0 ->
                            I18n.t("loading.countSeries").replace("%s", seriesCount.fmtCount())
                        seriesStatus == StageStatus.WARNING ->
                            I18n.t("loading.stageProblem")
                        else -> null
                    }
                )
                LoadingStageRow(
                    { Icon(Icons.Rounded.Schedule, null, tint = Color.White) },
                    Brush.radialGradient(listOf(Color(0xFF34D399), Color(0xFF047857))),
                    Color(0xFF34D399),
                    I18n.t("loading.labelEpg"),
                    epgStatus,
                    when {
                        // For EPG the loading text comes first, so while LOADING it is shown even
                        // though the count is still 0.
                        epgStatus == StageStatus.LOADING ->
                            I18n.t("loading.epgLoading")
                        epgCount > 0 ->
                            I18n.t("loading.countEpg").replace("%s", epgCount.fmtCount())
                        else -> null
                    }
                )
            }

            Spacer(Modifier.height(14.dp))

            // ── Overall progress bar ──────────────────────────
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                val trackColor = kenanColors.bg2
                // The track is drawn in full, and the gradient bar is drawn over it with a width
                // scaled by the animated value; for example, 0.85 on a 400 px canvas fills 340 px.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(3.dp))
                ) {
                    // Track (background)
                    drawRoundRect(
                        color        = trackColor,
                        cornerRadius = CornerRadius(3.dp.toPx()),
                    )
                    // The fill is skipped at 0 so that no zero-width rounded rect is drawn.
                    if (animatedProgress > 0f) {
                        // Filled portion — gradient
                        drawRoundRect(
                            brush = Brush.horizontalGradient(listOf(
                                Color(0xFF3B82F6),
                                Color(0xFFA855F7),
                                Color(0xFFEC4899),
                            )),
                            size         = Size(size.width * animatedProgress, size.height),
                            cornerRadius = CornerRadius(3.dp.toPx()),
                        )
                    }
                }
                // Progress percentage text
                if (errorMsg == null) {
                    // The percentage is truncated, not rounded: 0.856 shows as "85%". The text is
                    // hidden once an error is shown.
                    Text(
                        text     = "${(animatedProgress * 100).toInt()}%",
                        color    = kenanColors.textMuted,
                        fontSize = 13.sp
                    )
                }
            }

            // ── Error state ───────────────────────────────────
            if (errorMsg != null) {
                Spacer(Modifier.height(32.dp))
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        verticalAlignment     = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector        = Icons.Rounded.ErrorOutline,
                            contentDescription = null,
                            modifier           = Modifier.size(20.dp),
                            tint               = Color(0xFFF87171)
                        )
                        Text(
                            text       = errorMsg!!,
                            color      = Color(0xFFF87171),
                            fontSize   = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    Text(
                        text       = I18n.t("loading.tryAgainHint"),
                        color      = Color.White.copy(alpha = 0.55f),
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Normal
                    )
                    // Retry + Back side by side
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment     = Alignment.Top
                    ) {
                        // Incrementing retryKey restarts the load effect for the current pass
                        // value, which is not reset here, so a retry during a refresh repeats the
                        // same playlist.
                        TvButton(
                            onClick  = { retryKey++ },
                            modifier = Modifier.focusRequester(retryFr)
                        ) { Text(I18n.t("common.retry")) }
                        // This button calls the same onBack as the system back key.
                        TvButton(onClick = onBack) {
                            // The label depends on the fromPlaylistManager flag passed in, not on the number of
                            // presses here.
                            Text(if (fromPlaylistManager) I18n.t("common.back") else I18n.t("common.cancel"))
                        }
                    }
                }
            }
        }
    }
} // end LoadingScreen

/**
 * Draws one stage row: a gradient icon circle, a label that fills the free width, then an optional
 * status text and a 22 dp indicator slot. The slot shows nothing for PENDING, a spinner in the
 * accent colour for LOADING, a green tick for DONE, an amber "!" for WARNING and a red cross for
 * ERROR.
 */
@Composable
private fun LoadingStageRow(
    icon: @Composable () -> Unit,
    iconBg: Brush, labelColor: Color, label: String,
    status: StageStatus, statusText: String?,
) {
    val c = kenanColors
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(c.bg2, RoundedCornerShape(15.dp))
            .border(1.dp, c.bg3, RoundedCornerShape(15.dp))
            .padding(horizontal = 15.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(iconBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) { icon() }

        // weight(1f) lets the label take the remaining width, which pushes the status text and
        // indicator to the row's end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (status == StageStatus.PENDING) c.textMuted else c.textPrimary,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (statusText != null) {
                Text(
                    text = statusText,
                    color = labelColor.copy(alpha = 0.8f),
                    fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
            }
            // The indicator box has a fixed size, so the status text does not shift when the
            // indicator changes or disappears.
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                when (status) {
                    StageStatus.PENDING -> Unit
                    StageStatus.LOADING -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = labelColor, strokeWidth = 2.dp,
                        )
                    }
                    StageStatus.DONE -> {
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .background(Color(0xFF14301A), CircleShape)
                                .border(1.dp, Color(0xFF34C759).copy(alpha = 0.4f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("✓", color = Color(0xFF34C759), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    StageStatus.WARNING -> {
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .background(Color(0xFF3D2800), CircleShape)
                                .border(1.dp, Color(0xFFF59E0B).copy(alpha = 0.4f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("!", color = Color(0xFFF59E0B), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                    StageStatus.ERROR -> {
                        Text("✗", color = Color(0xFFF87171), fontSize = 16.sp)
                    }
                }
            }
        }
    }
}

/** get.php bağlantısını Xtream sunucu/kullanıcı/şifre bilgisine çevirir; çözülemezse null. */
fun loadingResolveXtream(playlist: PlaylistData): PlaylistData? {
    // A playlist with an Xtream type or a server already set is returned unchanged, so calling
    // this on an already-resolved playlist gives back the same object.
    if (playlist.type == "xtream" || playlist.xtreamServer != null) return playlist
    val url = playlist.url ?: return null
    // Only URLs containing "get.php" are parsed. Any other M3U URL returns null, which sends the
    // caller into the M3U download branch.
    if (!url.contains("get.php")) return null
    return try {
        val uri = URI(url)
        // The query is split by hand, with no extra library: each "&" part becomes a key/value
        // pair. Only the value is URL-decoded, a part without "=" maps to "", and for a repeated
        // key associate keeps the last value.
        val params = uri.rawQuery?.split("&")?.associate { part ->
            val eq = part.indexOf('=')
            if (eq < 0) {
                part to ""
            } else {
                // decode can throw for bad percent escapes; the outer catch turns that into null.
                part.substring(0, eq) to URLDecoder.decode(part.substring(eq + 1), "UTF-8")
            }
        } ?: return null
        // Both username and password are required; if either is missing the URL is not treated as
        // Xtream.
        val username = params["username"] ?: return null
        val password = params["password"] ?: return null
        // URI.port is -1 when the URL has no explicit port, and then no ":port" part is added.
        val port = if (uri.port != -1) ":${uri.port}" else ""
        // The server keeps only the scheme, host and port; the path and query are dropped, and the
        // other playlist fields are copied as they are.
        playlist.copy(
            type = "xtream",
            xtreamServer = "${uri.scheme}://${uri.host}$port",
            xtreamUsername = username,
            xtreamPassword = password
        )
    } catch (_: Exception) { null }
}

/**
 * Builds the file and memory cache key for a playlist. The form depends on the type, so callers
 * must pass the resolved playlist whenever the Xtream form is wanted.
 */
private fun loadingBuildCacheKey(pl: PlaylistData): String {
    val keyBase = if (pl.type == "xtream") {
        "v2_x_" + "${pl.xtreamServer}_${pl.xtreamUsername}"
    } else {
        "v2_m_" + "${pl.url?.hashCode()}"
    }
    // Characters outside letters, digits and "_" become "_" (a negative hash's "-" too, and a null
    // url gives the text "null"). The key is cut to 60 characters so the file names stay short.
    return keyBase.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
}

/** Filmleri JSON olarak önbelleğe yazar ve zaman damgasını kaydeder. */
  private fun loadingSaveCache(context: Context, key: String, movies: List<Movie>) {
      try {
          // The JSON is streamed straight to the file through a buffered writer, so the whole list
          // is never built as one string.
          context.filesDir.resolve("mv_$key.json").bufferedWriter().use { writer ->
              Gson().toJson(movies, writer)
          }
          // The timestamp is written after the JSON file, so if the list write throws, no new
          // timestamp is written and hasFreshMoviesCache keeps using the previous one.
          context.filesDir.resolve("mv_${key}_ts.txt").writeText(System.currentTimeMillis().toString())
      } catch (_: Throwable) {}
  }
  
  /**
  * M3U parser — VOD girişlerini, canlı ve dizi sayılarını döndürür.
  */
  private fun m3uParseAll(
      reader: BufferedReader
  ): Triple<Int, List<Movie>, Int> {
      // Only VOD entries are kept as objects; live and series entries are only counted.
      val vod         = mutableListOf<Movie>()
      // Holds the last #EXTINF line until its URL line arrives. It is cleared after use, so a URL
      // line with no #EXTINF before it is ignored.
      var pendingMeta: String? = null
      var liveCount   = 0
      var seriesCount = 0

      // Reads until readLine returns null at end of stream; an empty body gives (0, [], 0).
      while (true) {
          val rawLine = reader.readLine() ?: break
          val line = rawLine.trim()

          // A second #EXTINF before any URL replaces the first, so the earlier entry is dropped.
          if (line.startsWith("#EXTINF:")) {
              pendingMeta = line
              continue
          }
          val meta = pendingMeta
          // Any other "#" line, such as an extra tag, is skipped while the pending metadata stays
          // in place for the next URL line.
          if (meta != null && line.isNotBlank() && !line.startsWith("#")) {
              // A missing group-title or tvg-logo becomes "", so the group checks below work on an
              // empty string.
              val groupTitle = m3uExtractAttr(meta, "group-title") ?: ""
              val logoUrl    = m3uExtractAttr(meta, "tvg-logo") ?: ""
              val name       = m3uTitle(meta)
              val groupLow   = groupTitle.lowercase()

              // ── URL sinyali ────────────────────────────────────────────
              val isVodUrl    = line.contains("/movie/",  ignoreCase = true)
              val isLiveUrl   = line.contains("/live/",   ignoreCase = true)
              val isSeriesUrl = line.contains("/series/", ignoreCase = true)

              // ── Grup sinyali ───────────────────────────────────────────
              val isLive = groupLow.contains("kanal") || groupLow.contains("canli") ||
                      groupLow.contains("canlı")  || groupLow.contains("yayin")||
                      groupLow.contains("yayın")  ||
                      groupLow.contains(Regex("\\btv\\b")) ||
                      groupLow.contains("haber")  || groupLow.contains("spor")
              // Group signals are exclusive: a live match blocks series, and either blocks VOD. A
              // group such as "tv series" matches the whole word "tv" and so counts as live.
              val isSeries = !isLive && (
                      groupLow.contains("serie")    || groupLow.contains("dizi")    ||
                              groupLow.contains("episode")  || groupLow.contains("show"))
              // A file-extension ending can mark an entry as VOD even when its group name has no
              // movie word.
              val isVod = !isLive && !isSeries && (
                      groupLow.contains("film")  || groupLow.contains("movie")  ||
                              groupLow.contains("vod")   || groupLow.contains("kino")   ||
                              line.endsWith(".mkv", ignoreCase = true) ||
                              line.endsWith(".mp4", ignoreCase = true) ||
                              line.endsWith(".avi", ignoreCase = true))

              // Sınıflandırma: URL > Grup > Varsayılan (Live)
              val type = when {
                  // Order of checks: the movie, series and live URL markers first, then the live,
                  // series and VOD group signals, and live when nothing matches.
                  isVodUrl    -> "vod"
                  isSeriesUrl -> "series"
                  isLiveUrl   -> "live"
                  isLive      -> "live"
                  isSeries    -> "series"
                  isVod       -> "vod"
                  else        -> "live"   // kaynağı bilinmeyen canlı TV
              }

              when (type) {
                  "vod" -> {
                      if (line.isNotBlank()) {
                          // The id uses the list size before this add as a suffix, so two titles
                          // with the same name still get different ids within one parse.
                          vod.add(Movie(
                              id       = "m3u_${name.hashCode()}_${vod.size}",
                              name     = name,
                              url      = line,
                              category = groupTitle.ifBlank { "Sonstige" },
                              poster   = logoUrl.takeIf { it.isNotBlank() && !m3uIsPlaceholder(it) }
                          ))
                      }
                  }
                  "series" -> seriesCount++
                  else -> liveCount++
              }
              // The metadata is cleared after each URL so it is attached to exactly one stream.
              pendingMeta = null
          }
      }

      return Triple(liveCount, vod, seriesCount)
  }

  /** M3U-Datei laden und mit m3uParseAll zählen; HTTP-Fehler werfen. */
  private fun loadingFetchM3u(url: String): Triple<Int, List<Movie>, Int> =
      IptvHttpClient.instance.newCall(Request.Builder().url(url).build()).execute().use { resp ->
          if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
          // execute() is a blocking call, so the caller runs this on Dispatchers.IO. use closes
          // the response on return and on the non-2xx throw.
          m3uParseAll(resp.body!!.charStream().buffered())
      }

  /**
   * Returns the text between attr=" and the next quote from the first match; for example,
   * group-title="News" gives "News". An empty value or a missing closing quote gives null.
   */
  private fun m3uExtractAttr(line: String, attr: String): String? {
      val key = "$attr=\""
      // This is a plain substring search, so the first occurrence of the key anywhere in the line
      // is used.
      val idx = line.indexOf(key)
      if (idx < 0) return null
      val start = idx + key.length
      val end = line.indexOf('"', start)
      // An empty value gives end == start and therefore null, which callers treat the same as a
      // missing attribute.
      return if (end > start) line.substring(start, end) else null
  }

  /**
   * Flags logo values that should not be used as posters. A true result leaves the Movie's poster
   * null.
   */
  private fun m3uIsPlaceholder(url: String): Boolean {
      val lower = url.lowercase()
      // Substrings are matched on the lowercased URL; the digits-only check uses the original
      // string, so a bare "12345" counts as a placeholder.
      return lower.contains("zeroonemovie")
              || lower.contains("zero-one")
              || lower.contains("placeholder")
              || lower.contains("default_movie")
              || lower.contains("noimage")
              || lower.contains("no-image")
              || lower.contains("no_poster")
              || Regex("""\d+""").matches(url)  // sayısal ID → stream ID, poster değil
  }

/** Önbellek geçerli mi? Zaman damgası en fazla 4 saat eskiyse true. */
  fun hasFreshMoviesCache(context: Context, playlist: PlaylistData): Boolean {
      // Any exception during resolving or reading the file counts as not fresh, which forces a
      // full load.
      return try {
          // Resolving first gives the "v2_x_" key for get.php playlists, the same key the Xtream
          // branch saved under.
          val plResolved = loadingResolveXtream(playlist) ?: playlist
          val key = loadingBuildCacheKey(plResolved)
          val tsFile = context.filesDir.resolve("mv_${key}_ts.txt")
          val ts = if (tsFile.exists()) tsFile.readText().toLongOrNull() else null
          // The timestamp is fresh for up to 14 400 000 ms (4 h): a file written 3 h ago passes,
          // one written 5 h ago fails, and a missing or unparseable file fails.
          ts != null && System.currentTimeMillis() - ts <= 14_400_000L
      } catch (_: Exception) { false }
  }
