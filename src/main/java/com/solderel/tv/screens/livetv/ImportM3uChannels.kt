package com.solderel.tv.screens.livetv

import android.app.Application
import android.util.Log
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uvoz M3U: kanali v disk cache, prikaz na Main niti, nato osvežitev kategorij iz Room-a.
 */
internal suspend fun LiveTVViewModel.importM3uChannels(m3uUrl: String, cacheKey: String) {
    // Set for the whole import. It is cleared before the Main-thread apply, and again in finally,
    // so a failure never leaves it set.
    liveImportInProgress = true
    try {
        val r = streamM3uChannels(m3uUrl, cacheKey)
        // Saved before the UI apply, so the disk cache keeps the list even if applying throws.
        saveLiveTvDiskCache(cacheKey, r.first, r.second)
        liveImportInProgress = false
        withContext(Dispatchers.Main) { applyChannelResult(r.first, r.second, cacheKey) }
        refreshCatItemsFromRoom(cacheKey)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Napaka uvoza se zabeleži.
        Log.e("LiveTVDiag", "importM3uChannels FEHLER: ${e.message}", e)
    } finally {
        liveImportInProgress = false
    }
}

// ═════════════════════════════════════════════════════════════════════════════
//  LOAD SECONDARY PLAYLIST TO ROOM
//  Naloži sekundarni playlist neposredno v Room.
//  Skip če je kanal že v Room.
// ═════════════════════════════════════════════════════════════════════════════

internal suspend fun LiveTVViewModel.loadSecondaryToRoom(pl: PlaylistData) {
    val xt = resolveXtreamPlaylist(pl)
    val cacheKey = if (xt != null) {
        buildLiveTvCacheKey(xt) ?: run {
            Log.e("LiveTVDiag", "loadSecondaryToRoom: kein cacheKey fuer ${pl.name}")
            return
        }
    } else {
        // M3U: deterministični ključ iz hash-a URL-ja.
        val m3uUrl = pl.url ?: return
        // A null or blank URL imports nothing. Non-alphanumerics become underscores, e.g. hash -42
        // gives ltvm3u_v1__42, and the key is capped at 60 chars.
        if (m3uUrl.isBlank()) return
        ("ltvm3u_v1_" + m3uUrl.hashCode()).replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
    }

    // Skip če že v Room
    val repo = AppRepos.channels(getApplication<Application>())
    // A failing count reads as 0, so the playlist is loaded again.
    val count = runCatching { repo.count(cacheKey) }.getOrDefault(0)
    if (count > 0) {
        Log.i("LiveTVDiag", "loadSecondaryToRoom: $cacheKey schon geladen ($count Sender)")
        // Opozori UI da Room ima podatke
        withContext(Dispatchers.Main) {
            // Refreshes lastLiveTvKey, not this playlist's cacheKey.
            refreshCatItemsFromRoom(lastLiveTvKey)
        }
        return
    }

    Log.i("LiveTVDiag", "loadSecondaryToRoom: lade $cacheKey in Room...")
    try {
        val xtream = resolveXtreamPlaylist(pl)
        if (xtream != null) {
            streamXtreamChannels(xtream, cacheKey)
        } else {
            val m3uUrl = pl.url
            if (!m3uUrl.isNullOrBlank()) streamM3uChannels(m3uUrl, cacheKey)
        }
        Log.i("LiveTVDiag", "loadSecondaryToRoom: fertig fuer $cacheKey")
        withContext(Dispatchers.Main) {
            refreshCatItemsFromRoom(lastLiveTvKey)
        }
    } catch (e: Exception) {
        // Failures are only logged, and no refresh follows.
        Log.e("LiveTVDiag", "loadSecondaryToRoom FEHLER: ${e.message}")
    }
}
