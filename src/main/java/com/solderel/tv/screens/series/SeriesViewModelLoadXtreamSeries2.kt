/*
 * Imports an Xtream server's series catalog into the view model. Category names are fetched first.
 * Series then arrive in batches from XtreamApi.streamSeries; each is converted to SeriesItem, kept
 * in one in-memory list and flushed to the series repository in chunks of 2000. When the stream
 * ends, the list and sorted categories are published, the caches are filled and the state is
 * updated, and then watch-series loading and episode refreshes start. Failures end up in
 * importInfo rather than being thrown.
 */
package com.solderel.tv.screens.series

import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.repo.AppRepos
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private suspend fun SeriesViewModel.loadXtreamSeries(
    server: String, username: String, password: String
) {
    try {
        // Credentials are URL-encoded so characters like & or = cannot break the query; server is
        // used as given.
        val baseApi = "$server/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        // A failed category request is tolerated: both maps stay empty and every series falls back
        // to category Sonstige.
        val catRaw = try { fetchJson("$baseApi&action=get_series_categories") } catch (_: Exception) { null }
        val catMap    = mutableMapOf<String, String>()
        val nameToId  = mutableMapOf<String, String>()
        if (catRaw != null) {
            val catArr = try { gson.fromJson(catRaw, JsonElement::class.java) } catch (_: Exception) { null }
            try {
                // A non-array reply becomes an exception so the catch below skips all category
                // parsing.
                if (catArr == null || !catArr.isJsonArray) throw IllegalStateException("kein Array")
                catArr.asJsonArray
                    .mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
                    .forEach { obj ->
                        val cid  = obj.get("category_id")?.asString   ?: return@forEach
                        val name = obj.get("category_name")?.asString ?: return@forEach
                        nameToId[name] = cid
                        catMap[cid]    = name
                    }
            } catch (_: Exception) {}
        }
        catIdMap = nameToId

        val client = XtreamApi(server, username, password)

        val cacheKey   = buildSeriesCacheKey(server, username)
        val seriesRepo = AppRepos.series(context)

        val allSeriesList = ArrayList<SeriesItem>(5000)
        val movieBatch    = ArrayList<SeriesItem>(2000)
        var totalSeries   = 0
        var dbCleared     = false

        try {
            client.streamSeries(
                onBatch = { items ->
                    totalSeries += items.size
                    val converted = items.map { xs ->
                        SeriesItem(
                            streamId   = xs.streamId,
                            name       = xs.name,
                            cover      = xs.cover,
                            rating     = null,
                            categoryId = xs.categoryId,
                            plot       = null,
                            genre      = null,
                            cast       = null,
                            director   = null,
                            year       = xs.year,
                            sourceType = "xtream",
                            category   = catMap[xs.categoryId] ?: "Sonstige",
                            streamUrl  = null
                        )
                    }
                    allSeriesList.addAll(converted)
                    movieBatch.addAll(converted)

                    if (movieBatch.size >= 2000) {
                        // The third argument is the index of the batch's first item: with 1000
                        // items per callback, the second flush happens at totalSeries 4000 and
                        // passes 4000 - 2000 = 2000. Only the first flush clears old rows, so
                        // cached data stays until new data arrives.
                        if (!dbCleared) {
                            // A copy is passed because movieBatch is cleared and reused right
                            // after.
                            seriesRepo.clearAndInsertFirstBatch(cacheKey, movieBatch.toList(), totalSeries - movieBatch.size)
                            dbCleared = true
                        } else {
                            seriesRepo.insertBatch(cacheKey, movieBatch.toList(), totalSeries - movieBatch.size)
                        }
                        movieBatch.clear()
                    }
                }
            )
            // Restlichen Batch nach dem Stream schreiben
            if (movieBatch.isNotEmpty()) {
                // A catalog under 2000 items never flushed, so its remainder still clears old
                // rows; an empty stream clears nothing.
                if (!dbCleared) {
                    seriesRepo.clearAndInsertFirstBatch(cacheKey, movieBatch, totalSeries - movieBatch.size)
                    dbCleared = true
                } else {
                    seriesRepo.insertBatch(cacheKey, movieBatch, totalSeries - movieBatch.size)
                }
                movieBatch.clear()
            }
        } catch (e: Exception) {
            // Stream or database errors return early, leaving allSeries and both caches untouched;
            // the message is cut to 80 characters.
            val msg = e.message?.take(80) ?: "Lade-Fehler"
            _state.update { it.copy(importInfo = SeriesImportInfo(status = "error", message = msg)) }
            return
        }

        val snap = allSeriesList
        allSeries = snap

        // The progress callback gets at most 20000 items on a background dispatcher.
        viewModelScope.launch(Dispatchers.Default) {
            onSeriesVmProgress?.invoke(allSeries.take(20000))
        }

        val catList    = buildCatItems(allSeries)
        val freshState = _state.value
        // Sorting uses the sort settings current after loading, not those from when the load
        // began.
        val sorted     = sortCats(catList, freshState.categorySort, freshState.categoryOrder, seriesNamesPerCat(allSeries, freshState.categorySort))

        // Memory- und Disk-Cache mit demselben Zeitstempel befüllen
        val saveTs = System.currentTimeMillis()
        SeriesViewModel.setMemCache(Triple(snap, catList, saveTs))
        saveSeriesDiskCache(cacheKey, snap, catList, saveTs)

        // importInfo becomes empty for a catalog with no series and is otherwise cleared, dropping
        // any earlier error.
        _state.update { st -> recompute(st.copy(
            allSeries  = allSeries,
            catItems   = sorted,
            importInfo = if (snap.isEmpty()) SeriesImportInfo(status = "empty") else null
        )) }

        loadWatchSeries()

        // The episode refresh covers only the first 20000 series and runs in its own coroutine, so
        // this function returns without waiting.
        viewModelScope.launch {
            refreshSeriesEpisodesInBackground(snap.take(20_000))
        }

    } catch (e: Exception) {
        // Other failures, including ones after the stream, are reported the same way with a
        // different fallback text.
        val msg = e.message?.take(80) ?: "Netzwerkfehler"
        _state.update { it.copy(importInfo = SeriesImportInfo(status = "error", message = msg)) }
    }
}
