package com.solderel.tv.screens

import android.content.Context
import com.google.gson.Gson
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.screens.movies.Movie
import java.io.BufferedReader
import java.net.URI
import java.net.URLDecoder

/** get.php bağlantısını Xtream sunucu/kullanıcı/şifre bilgisine çevirir; çözülemezse null. */
fun loadingResolveXtream(playlist: PlaylistData): PlaylistData? {
    // Playlists already in Xtream form are returned unchanged, even when the URL would parse
    // differently.
    if (playlist.type == "xtream" || playlist.xtreamServer != null) return playlist
    val url = playlist.url ?: return null
    if (!url.contains("get.php")) return null
    return try {
        val uri = URI(url)
        val params = uri.query?.split("&")?.associate { part ->
            val eq = part.indexOf('=')
            if (eq < 0) {
                part to ""
            } else {
                // Only the value is URL-decoded, so '+' becomes a space and %xx escapes are
                // resolved, while keys are matched raw. With repeated keys, associate keeps the
                // last one.
                part.substring(0, eq) to URLDecoder.decode(part.substring(eq + 1), "UTF-8")
            }
        } ?: return null
        val username = params["username"] ?: return null
        val password = params["password"] ?: return null
        // URI.port is -1 when the URL has no explicit port, so the default port is left out of the
        // server string.
        val port = if (uri.port != -1) ":${uri.port}" else ""
        playlist.copy(
            type = "xtream",
            xtreamServer = "${uri.scheme}://${uri.host}$port",
            xtreamUsername = username,
            xtreamPassword = password
        )
    } catch (_: Exception) { null }
}

private fun loadingBuildCacheKey(pl: PlaylistData): String {
    val keyBase = if (pl.type == "xtream") {
        "v2_x_" + "${pl.xtreamServer}_${pl.xtreamUsername}"
    } else {
        "v2_m_" + "${pl.url?.hashCode()}"
    }
    // After replacing characters, keys are cut to 60 characters, so playlists that share the first
    // 60 characters share a cache.
    return keyBase.replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
}

/** Filmleri JSON olarak önbelleğe yazar ve zaman damgasını kaydeder. */
  private fun loadingSaveCache(context: Context, key: String, movies: List<Movie>) {
      try {
          context.filesDir.resolve("mv_$key.json").bufferedWriter().use { writer ->
              Gson().toJson(movies, writer)
          }
          // The timestamp is written after the JSON, so a failed JSON write leaves no new
          // timestamp.
          context.filesDir.resolve("mv_${key}_ts.txt").writeText(System.currentTimeMillis().toString())
      } catch (_: Throwable) {}
  }
  
  /**
  * M3U parser — VOD girişlerini, canlı ve dizi sayılarını döndürür.
  */
  private fun m3uParseAll(
      reader: BufferedReader
  ): Triple<Int, List<Movie>, Int> {
      val vod         = mutableListOf<Movie>()
      var pendingMeta: String? = null
      var liveCount   = 0
      var seriesCount = 0

      while (true) {
          val rawLine = reader.readLine() ?: break
          val line = rawLine.trim()

          if (line.startsWith("#EXTINF:")) {
              pendingMeta = line
              continue
          }
          val meta = pendingMeta
          if (meta != null && line.isNotBlank() && !line.startsWith("#")) {
              val groupTitle = m3uExtractAttr(meta, "group-title") ?: ""
              val logoUrl    = m3uExtractAttr(meta, "tvg-logo") ?: ""
              // The title is everything after the last comma, so a title containing a comma keeps
              // only its final part.
              val name       = meta.substringAfterLast(",").trim()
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
              val isSeries = !isLive && (
                      groupLow.contains("serie")    || groupLow.contains("dizi")    ||
                              groupLow.contains("episode")  || groupLow.contains("show"))
              val isVod = !isLive && !isSeries && (
                      groupLow.contains("film")  || groupLow.contains("movie")  ||
                              groupLow.contains("vod")   || groupLow.contains("kino")   ||
                              line.endsWith(".mkv", ignoreCase = true) ||
                              line.endsWith(".mp4", ignoreCase = true) ||
                              line.endsWith(".avi", ignoreCase = true))

              // Sınıflandırma: URL > Grup > Varsayılan (Live)
              val type = when {
                  // URL path markers take priority over group-title keywords.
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
                          vod.add(Movie(
                              id       = "m3u_${name.hashCode()}_${vod.size}",
                              title    = name,
                              videoUrl = line,
                              category = groupTitle.ifBlank { "Sonstige" },
                              thumbnail = logoUrl.takeIf { it.isNotBlank() && !m3uIsPlaceholder(it) }
                          ))
                      }
                  }
                  "series" -> seriesCount++
                  else -> liveCount++
              }
              // Comment lines between #EXTINF and its URL keep the pending metadata. It is cleared
              // only after a URL line uses it.
              pendingMeta = null
          }
      }

      return Triple(liveCount, vod, seriesCount)
  }

  private fun m3uExtractAttr(line: String, attr: String): String? {
      val key = "$attr=\""
      val idx = line.indexOf(key)
      if (idx < 0) return null
      val start = idx + key.length
      val end = line.indexOf('"', start)
      // An empty attribute value (attr="") yields null.
      return if (end > start) line.substring(start, end) else null
  }

  private fun m3uIsPlaceholder(url: String): Boolean {
      val lower = url.lowercase()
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
      return try {
          // Resolving first makes a get.php URL and its Xtream form produce the same "v2_x_" key.
          val plResolved = loadingResolveXtream(playlist) ?: playlist
          val key = loadingBuildCacheKey(plResolved)
          val tsFile = context.filesDir.resolve("mv_${key}_ts.txt")
          val ts = if (tsFile.exists()) tsFile.readText().toLongOrNull() else null
          // 14,400,000 ms is 4 hours. A missing or non-numeric timestamp counts as stale.
          ts != null && System.currentTimeMillis() - ts <= 14_400_000L
      } catch (_: Exception) { false }
  }
