package com.solderel.tv.data.repo

import android.content.Context
import com.solderel.tv.data.model.PlaylistData
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes a playlist's cached data: Room rows and on-disk JSON cache files.
 *
 * The cache keys are rebuilt the same way the repositories derive them (server + username,
 * or a hash of the raw url), every layout is purged, and the matching disk-cache files
 * are deleted. Each individual clear or delete is best-effort; failures are ignored.
 */
object PlaylistCleanup {

    /**
     * Characters outside [a-zA-Z0-9_] become "_" and the result is cut to 60 characters, so
     * "v2_m_-42" yields "v2_m__42", and long keys sharing a 60-character prefix collide.
     */
    private fun sanitize(s: String) = s.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)

    private fun resolve(pl: PlaylistData): Pair<String, String>? {
        if (!pl.xtreamServer.isNullOrBlank() && !pl.xtreamUsername.isNullOrBlank())
            return pl.xtreamServer to pl.xtreamUsername
        val raw = pl.url ?: return null
        // Because runCatching is inline, the returns inside this block exit resolve with null.
        // Query values are not percent-decoded, and pairs without "=" are dropped. The server
        // keeps only scheme, host and an explicit port.
        return runCatching {
            val uri = URI(raw)
            val q = (uri.rawQuery ?: "").split("&")
                .mapNotNull { p -> p.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
                .toMap()
            val user = q["username"] ?: q["user"] ?: return null
            if (user.isBlank()) return null
            "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}" to user
        }.getOrNull()
    }

    private fun roomKeys(pl: PlaylistData): List<String> {
        val out = mutableListOf<String>()
        resolve(pl)?.let { (s, u) ->
            out += sanitize("ltv_v1_${s}_$u")
            out += sanitize("sr_v1_${s}_$u")
            out += sanitize("v2_x_${s}_$u")
        }
        // These url-hash keys (movies, M3U live TV) are added even when resolve returns null.
        pl.url?.let { out += sanitize("v2_m_${it.hashCode()}"); out += sanitize("ltvm3u_v1_${it.hashCode()}") }
        return out.distinct()
    }

    private fun diskFiles(pl: PlaylistData): List<String> {
        val out = mutableListOf<String>()
        resolve(pl)?.let { (s, u) ->
            val ltv = sanitize("ltv_v1_${s}_$u")
            val sr = sanitize("sr_v1_${s}_$u")
            val v2x = sanitize("v2_x_${s}_$u")
            out += listOf("$ltv.json", "${ltv}_cats.json", "${ltv}_ts.txt", "${ltv}_catmap.json", "${ltv}_total.txt")
            out += listOf("$sr.json", "${sr}_cats.json", "${sr}_ts.txt")
            out += listOf("mv_$v2x.json", "mv_${v2x}_ts.txt")
        }
        pl.url?.let { val h = sanitize("v2_m_${it.hashCode()}"); out += listOf("mv_$h.json", "mv_${h}_ts.txt") }
        pl.url?.let { val l = sanitize("ltvm3u_v1_${it.hashCode()}"); out += listOf("$l.json", "${l}_cats.json") }
        return out.distinct()
    }

    suspend fun purge(context: Context, pl: PlaylistData) {
        val appCtx = context.applicationContext
        val ch = AppRepos.channels(appCtx); val mv = AppRepos.movies(appCtx); val sr = AppRepos.series(appCtx)
        roomKeys(pl).forEach {
            // Each clear has its own runCatching, so one failure skips neither the other
            // repositories nor the remaining keys.
            runCatching { ch.clearPlaylist(it) }; runCatching { mv.clearPlaylist(it) }; runCatching { sr.clearPlaylist(it) }
        }
        withContext(Dispatchers.IO) {
            // A missing file makes delete() return false, which is ignored.
            diskFiles(pl).forEach { runCatching { appCtx.filesDir.resolve(it).delete() } }
        }
    }
}
