/*
 * Streams every Xtream VOD entry from the API, maps each to a Movie and writes the movies to the
 * repository in chunks of 2000. The batch, the counter and the first-batch flag come from the
 * caller, so their state outlives the callback. The first flush clears the cache key before
 * inserting, and later flushes append. At most 5000 movies are also kept for the UI.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.repo.MoviesRepository
import kotlin.jvm.internal.Ref

private suspend fun loadAllXtreamMoviesStream(
    api: XtreamApi,
    batch: ArrayList<Movie>,
    firstBatchDone: Ref.BooleanRef,
    repo: MoviesRepository,
    cacheKey: String,
    total: Ref.IntRef,
    srv: String,
    u: String,
    p: String,
    catMap: Map<String, String>,
    uiBuffer: ArrayList<Movie>
) {
    api.streamMovies { xm ->
        val streamId = xm.streamId
        val name = xm.name
        // Blank names are skipped and are not counted.
        if (name.isBlank()) return@streamMovies
        // The play URL falls back to mkv.
        val ext = xm.containerExtension?.takeIf { it.isNotBlank() } ?: "mkv"
            val movie = Movie(
                id = streamId.toString(),
                name = name,
                url = "$srv/movie/$u/$p/$streamId.$ext",
                poster = xm.streamIcon?.takeIf { it.isNotBlank() },
                year = xm.added?.take(4)?.takeIf { it.all { c -> c.isDigit() } },
                rating = xm.rating?.takeIf { it != "0" && it != "0.0" },
                category = catMap[xm.categoryId] ?: "Andere",
                containerExtension = xm.containerExtension,
                vodId = streamId.toString(),
                playlistKey = cacheKey
            )
            batch.add(movie)
            if (uiBuffer.size < 5000) uiBuffer.add(movie)
            total.element++
            // NUR CHUNKED FLUSH - niemals komplette Liste auf einmal schreiben
            if (batch.size >= 2000) {
                // The offset is the number of rows written before this batch; for example, a total
                // of 4000 with 2000 buffered gives 2000.
                if (firstBatchDone.element) repo.insertBatch(cacheKey, batch, total.element - batch.size)
                else { repo.clearAndInsertFirstBatch(cacheKey, batch, total.element - batch.size); firstBatchDone.element = true }
                batch.clear()
            }
        }
        // Writes the leftover tail once the stream ends.
        if (batch.isNotEmpty()) {
            if (firstBatchDone.element) repo.insertBatch(cacheKey, batch, total.element - batch.size)
            else { repo.clearAndInsertFirstBatch(cacheKey, batch, total.element - batch.size); firstBatchDone.element = true }
            batch.clear()
        }
}
