/*
 * Resolves the active playlist and derives one storage key per section (live, movies, series),
 * then loads each section's sort mode, custom category order and category names into the supplied
 * Compose states. If the playlist has no Xtream server but its URL is an M3U get.php link, server,
 * username and password are parsed from that URL first, so keys take the Xtream form. Only the
 * live key is passed to ParentalControl. Missing preferences and failed category loads fall back
 * to defaults, so every state is always assigned.
 */
package com.solderel.tv.screens.parental

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.ParentalControl
import java.net.URI
import java.net.URLDecoder

internal suspend fun loadParentalControlState(
    prefs: AppPreferences,
    context: Context,
    playlistsState: MutableState<List<PlaylistData>>,
    activeListIdxState: MutableState<Int>,
    currentLivePlKeyState: MutableState<String>,
    currentMovPlKeyState: MutableState<String>,
    currentSerPlKeyState: MutableState<String>,
    liveSortState: MutableState<String>,
    movieSortState: MutableState<String>,
    seriesSortState: MutableState<String>,
    liveOrderState: MutableState<List<String>>,
    movieOrderState: MutableState<List<String>>,
    seriesOrderState: MutableState<List<String>>,
    liveCatsState: MutableState<List<String>>,
    movieCatsState: MutableState<List<String>>,
    seriesCatsState: MutableState<List<String>>
) {
    // An out-of-range index makes getOrNull return null and falls back to the stored playlist; if
    // that is null too, plKey is null and keys become, e.g., "ltvm3u_v1_null".
    var pl = playlistsState.value.getOrNull(activeListIdxState.value)
        ?: prefs.getPlaylist()
    
    // An M3U "get.php" URL carries Xtream credentials in its query; derive them so keys match Xtream playlists.
    if (pl != null && pl.xtreamServer == null && pl.url != null) {
        // A malformed URL throws here and leaves pl unchanged.
        try {
            val urlStr = pl.url
            if (urlStr.contains("get.php")) {
                val uri = URI(urlStr)
                val query = uri.rawQuery
                if (query != null) {
                    // With duplicate parameter names associate keeps the last value; a parameter
                    // without "=" maps to "".
                    val params = query.split("&").associate {
                        val pair = it.split("=", limit = 2)
                        pair[0] to (if (pair.size > 1) URLDecoder.decode(pair[1], "UTF-8") else "")
                    }
                    val user = params["username"]
                    val pass = params["password"]
                    if (user != null && pass != null) {
                        val port = if (uri.port != -1) ":${uri.port}" else ""
                        val server = "${uri.scheme}://${uri.host}$port"
                        pl = pl.copy(
                            xtreamServer = server,
                            xtreamUsername = user,
                            xtreamPassword = pass
                        )
                    }
                }
            }
        } catch (_: Exception) { }
    }
    
    val xu = pl?.xtreamServer
    val xp = pl?.xtreamUsername
    val plKey = pl?.url?.hashCode()

    val liveKey = if (xu != null && xp != null) {
        "ltv_v1_$xu" + "_$xp"
    } else {
        "ltvm3u_v1_$plKey"
    }.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    
    // A negative URL hashCode contributes "-", which is also replaced with "_".
    val movieKey = if (xu != null && xp != null) {
        "v2_x_$xu" + "_$xp"
    } else {
        "v2_m_$plKey"
    }.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    
    val seriesKey = if (xu != null && xp != null) {
        "sr_v1_$xu" + "_$xp"
    } else {
        "m_$plKey"
    }.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)

    ParentalControl.setPlaylistKey(liveKey)
    currentLivePlKeyState.value = liveKey
    currentMovPlKeyState.value = movieKey
    currentSerPlKeyState.value = seriesKey

    // Absent preferences fall back to "default" sorting and an empty custom order.
    liveSortState.value = prefs.getLiveTvCatSortFor(liveKey) ?: "default"
    movieSortState.value = prefs.getMovieCatSortFor(movieKey) ?: "default"
    seriesSortState.value = prefs.getSeriesCatSortFor(seriesKey) ?: "default"

    liveOrderState.value = prefs.getLiveTvCatOrder(liveKey) ?: emptyList()
    movieOrderState.value = prefs.getMovieCatOrder(movieKey) ?: emptyList()
    seriesOrderState.value = prefs.getSeriesCatOrder(seriesKey) ?: emptyList()

    // Each repository call is caught on its own, so one failing section gets an empty list without
    // blocking the others; blank category names are dropped.
    liveCatsState.value = try {
        AppRepos.channels(context).categories(liveKey).map { it.name }.filter { it.isNotBlank() }
    } catch (_: Exception) { emptyList() }
    
    movieCatsState.value = try {
        AppRepos.movies(context).categories(movieKey).map { it.name }.filter { it.isNotBlank() }
    } catch (_: Exception) { emptyList() }

    seriesCatsState.value = try {
        AppRepos.series(context).categories(seriesKey).map { it.name }.filter { it.isNotBlank() }
    } catch (_: Exception) { emptyList() }
}
