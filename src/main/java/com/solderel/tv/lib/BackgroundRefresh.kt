/*
 * Refreshes the locally stored movie and series catalogs of an Xtream playlist in two stages, both
 * running on the IO dispatcher. performFull streams movies from XtreamApi and turns each into a
 * Movie. It writes them to the movie repository in batches of 2000, where the first batch clears
 * the old data, and places up to 5000 of them into AppMovieCache. It then loads series categories
 * with a plain GET through fetchJsonSimple and streams series into the series repository the same
 * way. Progress goes out through onProgress; a failing stage reports "error" and returns false,
 * otherwise "done" is sent and true returned.
 */
package com.solderel.tv.lib

import android.content.Context
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hintergrund-Refresh Helfer für Filme + Serien.
 */
object BackgroundRefresh {

    /** Cache-Versions-Tag. */
    private const val CACHE_VER = "v2"

    /** Fortschritts-Update. `itemsDone` zählt die Einträge der aktuellen Stufe. */
    data class Progress(val stage: String, val itemsDone: Int = 0, val error: String? = null)

    /** Komplettiert einen Refresh für [playlist]. Liefert true bei Erfolg. */
    suspend fun performFull(
        context: Context,
        playlist: PlaylistData,
        onProgress: (Progress) -> Unit = {}
    ): Boolean = withContext(Dispatchers.IO) {
        // resolvePlaylist hands back its argument unchanged, so this exits early only on a missing
        // server, username or password, before any network request.
        val data = resolvePlaylist(playlist) ?: return@withContext false
        val server = data.xtreamServer ?: return@withContext false
        val user = data.xtreamUsername ?: return@withContext false
        val pass = data.xtreamPassword ?: return@withContext false
        val api = XtreamApi(server, user, pass)

        // ── Filme laden ────────────────────────────────────────────────────
        runCatching {
            onProgress(Progress("movies"))
            val movieCacheKey = "v2_x_${server}_${user}"
                .replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
            // A failed category request yields an empty map, so every movie falls back to "Andere"
            // instead of the whole stage failing.
            val cats = runCatching { api.getMovieCategories() }.getOrDefault(emptyList())
                .associate { it.categoryId to it.categoryName }
            val repo = AppRepos.movies(context.applicationContext)
            var total = 0
            var firstBatchDone = false
            val batch = ArrayList<com.solderel.tv.screens.movies.Movie>(2000)
            // Only the first 5000 movies are kept for the in-memory cache, while batch is emptied
            // after every 2000.
            val uiBuffer = ArrayList<com.solderel.tv.screens.movies.Movie>(5000)

            api.streamMovies { movie ->
                val name = movie.name
                if (name.isBlank()) return@streamMovies
                // Missing or blank extensions default to "mkv" when building the stream URL.
                val ext = movie.containerExtension?.takeIf { it.isNotBlank() } ?: "mkv"
                val movieUrl = "$server/movie/$user/$pass/${movie.streamId}.$ext"
                val built = com.solderel.tv.screens.movies.Movie(
                    id = movie.streamId.toString(),
                    name = name,
                    url = movieUrl,
                    poster = movie.streamIcon?.takeIf { it.isNotBlank() },
                    rating = movie.rating?.takeIf { it != "0" && it != "0.0" },
                    year = movie.added?.take(4)?.takeIf { it.all(Char::isDigit) },
                    category = cats[movie.categoryId] ?: "Andere",
                    containerExtension = movie.containerExtension,
                    vodId = movie.streamId.toString()
                )
                batch.add(built)
                if (uiBuffer.size < 5000) uiBuffer.add(built)
                total++
                if (batch.size >= 2000) {
                    if (!firstBatchDone) {
                        // The third argument is the offset of the batch's first item: the first
                        // flush at total 2000 passes 0, the next at total 4000 passes 2000.
                        repo.clearAndInsertFirstBatch(movieCacheKey, batch, total - batch.size)
                        firstBatchDone = true
                    } else {
                        repo.insertBatch(movieCacheKey, batch, total - batch.size)
                    }
                    batch.clear()
                    onProgress(Progress("movies", total))
                }
            }
            // Flushes the remainder; with fewer than 2000 movies this is the first batch, so the
            // clearing insert still runs, while with no movies at all nothing is cleared.
            if (batch.isNotEmpty()) {
                if (!firstBatchDone) {
                    repo.clearAndInsertFirstBatch(movieCacheKey, batch, total - batch.size)
                    firstBatchDone = true
                } else repo.insertBatch(movieCacheKey, batch, total - batch.size)
                batch.clear()
            }
            onProgress(Progress("movies", total))
            // The in-memory cache is replaced with at most the first 5000 movies.
            com.solderel.tv.screens.movies.AppMovieCache.set(movieCacheKey, uiBuffer)
            // Alte Datei-Caches entfernen; Fehler dabei werden ignoriert
            runCatching {
                context.filesDir.resolve("mv_${movieCacheKey}.json").delete()
                context.filesDir.resolve("mv_${movieCacheKey}_ts.txt").delete()
            }
        }.onFailure {
            onProgress(Progress("error", error = it.message ?: "Fehler beim Filme-Refresh"))
            // Leaves performFull itself, so the series stage is skipped after a movie failure.
            return@withContext false
        }

        // ── Serien laden ───────────────────────────────────────────────────
        runCatching {
            onProgress(Progress("series"))
            val seriesCacheKey = "sr_v1_${server}_${user}"
                .replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
            // Credentials are URL-encoded for this query string, unlike the raw path in the movie
            // URLs.
            val playerUrl = "$server/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
            val gson = com.google.gson.Gson()
            val categoriesMap = mutableMapOf<String, String>()
            // Errors while loading series categories are swallowed; entries without an id or name
            // are skipped.
            runCatching {
                val catArr = fetchJsonSimple("$playerUrl&action=get_series_categories")?.let {
                    gson.fromJson(it, com.google.gson.JsonElement::class.java)
                }?.takeIf { it.isJsonArray }?.asJsonArray
                catArr?.filterIsInstance<com.google.gson.JsonObject>()?.forEach { c ->
                    val catId = c.get("category_id")?.asString ?: return@forEach
                    val catName = c.get("category_name")?.asString ?: return@forEach
                    categoriesMap[catId] = catName
                }
            }

            val repo = AppRepos.series(context.applicationContext)
            var total = 0
            var firstBatch = false
            val batch = ArrayList<com.solderel.tv.screens.series.SeriesItem>(2000)
            api.streamSeries { s ->
                val name = s.name
                if (name.isBlank()) return@streamSeries
                val cat = s.categoryId
                val item = com.solderel.tv.screens.series.SeriesItem(
                    id = s.seriesId.toString(),
                    name = name,
                    poster = s.cover?.takeIf { it.startsWith("http") },
                    year = s.lastModified?.take(4)?.takeIf { it.all(Char::isDigit) },
                    rating = s.rating,
                    category = categoriesMap[cat] ?: cat ?: "Andere",
                    categoryId = cat
                )
                batch.add(item)
                total++
                if (batch.size >= 2000) {
                    if (!firstBatch) {
                        // Same offset rule as for movies: a batch's offset is total minus its
                        // size.
                        repo.clearAndInsertFirstBatch(seriesCacheKey, batch, total - batch.size)
                        firstBatch = true
                    } else {
                        repo.insertBatch(seriesCacheKey, batch, total - batch.size)
                    }
                    batch.clear()
                    onProgress(Progress("series", total))
                }
            }
            // Like the movie stage, a short or single final batch still clears the old series data
            // first.
            if (batch.isNotEmpty()) {
                if (!firstBatch) {
                    repo.clearAndInsertFirstBatch(seriesCacheKey, batch, total - batch.size)
                    firstBatch = true
                } else repo.insertBatch(seriesCacheKey, batch, total - batch.size)
                batch.clear()
            }
            onProgress(Progress("series", total))
            // Alte Datei-Caches entfernen; Fehler dabei werden ignoriert
            runCatching {
                // Removes the older file caches named after the series key; errors during deletion
                // are ignored.
                context.filesDir.resolve("${seriesCacheKey}.json").delete()
                context.filesDir.resolve("${seriesCacheKey}_cats.json").delete()
                context.filesDir.resolve("${seriesCacheKey}_ts.txt").delete()
            }
        }.onFailure {
            onProgress(Progress("error", error = it.message ?: "Fehler beim Serien-Refresh"))
            return@withContext false
        }

        onProgress(Progress("done"))
        true
    }

    /** Synchroner GET-Helfer für einfache JSON-Endpunkte (z. B. get_series_categories). */
    @Suppress("OkHttpUnsuccessfulResponse")
    private suspend fun fetchJsonSimple(url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            com.solderel.tv.data.api.IptvHttpClient.instance.newCall(
                okhttp3.Request.Builder().url(url).build()
            ).execute().use {
                // Non-successful responses give null, and any thrown exception also becomes null
                // via getOrNull.
                if (it.isSuccessful) it.body?.string() else null
            }
        }.getOrNull()
    }

    private fun resolvePlaylist(p: PlaylistData?): PlaylistData? = p
}
