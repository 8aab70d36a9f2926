/*
 * Serves movie data from MoviesDao as Movie models: paged lists, counts, one-shot searches and
 * writes. Each paged reader builds its own Pager. The Pager's factory asks the DAO for a
 * PagingSource, and each PagingData is mapped through toMovie. Writes turn Movie lists into
 * MovieEntity rows whose rowKey is "playlistKey|index|id" and whose sortOrder is that index.
 * Loading in batches relies on the caller: clearAndInsertFirstBatch is called first, then
 * insertBatch or insertMovies, each with a startIndex that continues the numbering. A blank
 * category or "Alle" selects all movies, and "Favoriten" gets its own handling in totalCount and
 * searchPaged.
 */
package com.solderel.tv.data.repo

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.solderel.tv.data.db.dao.CategoryCount
import com.solderel.tv.data.db.dao.MovieCategoryPerPlaylist
import com.solderel.tv.data.db.dao.MoviesDao
import com.solderel.tv.data.db.entity.MovieEntity
import com.solderel.tv.screens.movies.Movie
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Holds no state besides the DAO, so every call goes straight to the data layer and nothing is
 * cached here.
 */
class MoviesRepository(private val dao: MoviesDao) {

    /**
     * Loads pages of 60 rows, starts the next load 30 items before an edge, loads 120 rows first
     * and keeps at most 300 in memory. Older pages are dropped while scrolling. The Paging library
     * requires maxSize to be at least pageSize + 2 × prefetchDistance, here 60 + 60 = 120, which
     * 300 meets. With placeholders off, the list only grows as pages arrive.
     */
    private val pagingConfig = PagingConfig(
        pageSize = 60,
        prefetchDistance = 30,
        enablePlaceholders = false,
        initialLoadSize = 120,
        maxSize = 300
    )

    /**
     * Used only by searchPaged. Its values match pagingConfig, but each object is separate, so a
     * change to one leaves the other as it is.
     */
    private val searchPagingConfig = PagingConfig(
        pageSize = 60,
        prefetchDistance = 30,
        enablePlaceholders = false,
        initialLoadSize = 120,
        maxSize = 300
    )

    /**
     * Each call builds a new Pager. The factory lambda runs again whenever the PagingSource it
     * returned is invalidated, so each refresh gets a fresh DAO source. Entities are mapped to
     * Movie lazily, page by page.
     */
    fun pagerAll(playlistKey: String): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingAll(playlistKey) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    /**
     * Same pattern as pagerAll. The rating order comes entirely from the DAO query.
     */
    fun pagerAllByRating(playlistKey: String): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingAllByRating(playlistKey) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    /**
     * Same pattern as pagerAll. The year order comes entirely from the DAO query.
     */
    fun pagerAllByYear(playlistKey: String): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingAllByYear(playlistKey) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    /**
     * The category string goes to the DAO as it is. Unlike in totalCount, "Alle" is not translated
     * here and would be queried as a literal category name.
     */
    fun pagerByCategory(playlistKey: String, category: String): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingByCategory(playlistKey, category) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    fun pagerByCategoryByRating(playlistKey: String, category: String): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingByCategoryByRating(playlistKey, category) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    fun pagerByCategoryByYear(playlistKey: String, category: String): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingByCategoryByYear(playlistKey, category) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    /**
     * The merged variants take several playlist keys and pass the list unchanged to the DAO,
     * including an empty list.
     */
    fun pagerAllMerged(keys: List<String>): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingAllMerged(keys) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    fun pagerAllByRatingMerged(keys: List<String>): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingAllByRatingMerged(keys) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    fun pagerAllByYearMerged(keys: List<String>): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingAllByYearMerged(keys) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    fun pagerByCategoryMerged(keys: List<String>, category: String): Flow<PagingData<Movie>> =
        Pager(
            config = pagingConfig,
            pagingSourceFactory = { dao.pagingByCategoryMerged(keys, category) }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }

    /**
     * A blank category or "Alle" counts across all keys. Every other value, including "Favoriten",
     * is counted as a category. For example, "Drama" goes to countByCategoryFlowMerged. There is
     * no search term on this path.
     */
    fun totalCountMerged(keys: List<String>, category: String): Flow<Int> =
        if (category.isBlank() || category == "Alle") dao.countFlowMerged(keys)
        else dao.countByCategoryFlowMerged(keys, category)

    suspend fun search(playlistKey: String, query: String, limit: Int = 100): List<Movie> {
        // A blank query returns an empty list without calling the DAO. A non-blank query is passed
        // untrimmed, unlike in totalCount.
        if (query.isBlank()) return emptyList()
        return dao.search(playlistKey, query, limit).map { it.toMovie() }
    }

    suspend fun categories(playlistKey: String): List<CategoryCount> = dao.categories(playlistKey)
    suspend fun categoriesMerged(keys: List<String>): List<CategoryCount> = dao.categoriesMerged(keys)
    /**
     * Returns category rows per playlist for the given keys, unlike categoriesMerged.
     */
    suspend fun categoriesPerPlaylist(keys: List<String>): List<MovieCategoryPerPlaylist> =
        dao.categoriesPerPlaylist(keys)
    /**
     * One-shot count. insertMovies uses it as the start index for appended rows.
     */
    suspend fun count(playlistKey: String): Int = dao.count(playlistKey)

    /** Wie [categoriesMerged]. */
    suspend fun getCategories(keys: List<String>): List<CategoryCount> = categoriesMerged(keys)

    /**
     * Einmalige Zählung: mit [keys] wie [totalCountMerged] (ohne Suche), sonst wie [totalCount].
     */
    suspend fun countForCategory(playlistKey: String, category: String, query: String, keys: List<String>?): Int =
        (if (keys != null) totalCountMerged(keys, category) else totalCount(playlistKey, category, query)).first()

    /**
     * Observiert die Gesamtanzahl der Filme, gefiltert nach Kategorie bzw. Suchbegriff.
     * Ohne playlistKey oder für "Favoriten" (ohne Suche) wird 0 geliefert.
     */
    fun totalCount(playlistKey: String, category: String, query: String): Flow<Int> {
        // A blank key yields a constant 0 flow and never queries the DAO.
        if (playlistKey.isBlank()) return flowOf(0)
        val q = query.trim()
        // The trimmed query counts as a search only from 2 characters. For example, " a " trims to
        // "a", has length 1, and falls through to the plain category count.
        return if (q.length >= 2) {
            // With a search term, "Favoriten" counts matches across the whole playlist, just like
            // blank or "Alle".
            if (category.isBlank() || category == "Alle" || category == "Favoriten") dao.countSearchFlow(playlistKey, q)
            else dao.countSearchByCategoryFlow(playlistKey, q, category)
        } else {
            when {
                category.isBlank() || category == "Alle" -> dao.countFlow(playlistKey)
                // Without a search term, "Favoriten" always reports 0 from this method.
                category == "Favoriten" -> flowOf(0)
                else -> dao.countByCategoryFlow(playlistKey, category)
            }
        }
    }

    /**
     * The index from mapIndexed makes each rowKey unique even when the same movie id appears
     * twice. Key "p", index 3 and id 42 give "p|3|42". The index also becomes sortOrder, so the
     * input order is kept.
     */
    suspend fun replacePlaylist(playlistKey: String, movies: List<Movie>) {
        val entities = movies.mapIndexed { index, movie ->
            MovieEntity(
                rowKey = "$playlistKey|$index|${movie.id}",
                playlistKey = playlistKey,
                movieId = movie.id,
                name = movie.name,
                url = movie.url,
                poster = movie.poster,
                rating = movie.rating,
                year = movie.year,
                category = movie.category.takeIf { it.isNotBlank() },
                description = movie.description,
                cast = movie.cast,
                director = movie.director,
                genre = movie.genre,
                duration = movie.duration,
                containerExtension = movie.containerExtension,
                vodId = movie.vodId,
                sortOrder = index
            )
        }
        // The whole entity list goes to the DAO in one call together with the key whose rows it
        // replaces.
        dao.replacePlaylist(playlistKey, entities)
    }

    suspend fun clearPlaylist(playlistKey: String) {
        // Passes the key to the DAO to remove that playlist's rows. Other playlists are not named
        // in the call.
        dao.clearPlaylist(playlistKey)
    }

    /**
     * Same effect as clearPlaylist. Removing a provider only removes its movie rows here.
     */
    suspend fun deleteProvider(playlistKey: String) = clearPlaylist(playlistKey)

    /** Hängt [movies] hinter die schon gespeicherten Zeilen an (Startindex = bisherige Anzahl). */
    suspend fun insertMovies(playlistKey: String, movies: List<Movie>) =
        insertBatch(playlistKey, movies, dao.count(playlistKey))

    suspend fun insertBatch(playlistKey: String, movies: List<Movie>, startIndex: Int) {
        // An empty batch returns before any DAO call.
        if (movies.isEmpty()) return
        // startIndex shifts both rowKey and sortOrder. With startIndex 120, the third movie (index
        // 2) gets actualIndex 122 and rowKey "p|122|id", so it sorts after the earlier batches.
        val entities = movies.mapIndexed { index, movie ->
            val actualIndex = startIndex + index
            MovieEntity(
                rowKey = "$playlistKey|$actualIndex|${movie.id}",
                playlistKey = playlistKey,
                movieId = movie.id,
                name = movie.name,
                url = movie.url,
                poster = movie.poster,
                rating = movie.rating,
                year = movie.year,
                category = movie.category.takeIf { it.isNotBlank() },
                description = movie.description,
                cast = movie.cast,
                director = movie.director,
                genre = movie.genre,
                duration = movie.duration,
                containerExtension = movie.containerExtension,
                vodId = movie.vodId,
                sortOrder = actualIndex
            )
        }
        // Calling this twice with the same startIndex and the same movies produces identical
        // rowKeys. What happens then is left to insertAll.
        dao.insertAll(entities)
    }

    /**
     * Löscht erst alle alten Movies und fügt dann den ersten Batch ein.
     */
    suspend fun clearAndInsertFirstBatch(playlistKey: String, movies: List<Movie>, startIndex: Int) {
        // Unlike insertBatch, there is no empty check, so an empty list still reaches
        // clearAndInsert.
        val entities = movies.mapIndexed { index, movie ->
            val actualIndex = startIndex + index
            MovieEntity(
                rowKey = "$playlistKey|$actualIndex|${movie.id}",
                playlistKey = playlistKey,
                movieId = movie.id,
                name = movie.name,
                url = movie.url,
                poster = movie.poster,
                rating = movie.rating,
                year = movie.year,
                category = movie.category.takeIf { it.isNotBlank() },
                description = movie.description,
                cast = movie.cast,
                director = movie.director,
                genre = movie.genre,
                duration = movie.duration,
                containerExtension = movie.containerExtension,
                vodId = movie.vodId,
                sortOrder = actualIndex
            )
        }
        // Clearing and inserting go through one DAO call rather than clearPlaylist followed by
        // insertAll.
        dao.clearAndInsert(playlistKey, entities)
    }

    /**
     * Takes the first limit rows as the DAO returns them and maps them to Movie.
     */
    suspend fun first(playlistKey: String, limit: Int): List<Movie> =
        dao.first(playlistKey, limit).map { it.toMovie() }

    fun searchPaged(
        playlistKey: String,
        query: String,
        category: String? = null
    ): Flow<PagingData<Movie>> {
        // A blank query returns empty PagingData without building a Pager. Other queries are
        // passed untrimmed.
        if (query.isBlank()) return flowOf(PagingData.empty())

        // Wenn eine Kategorie aktiv ist (nicht Alle/Favoriten), dann in der Kategorie suchen
        return Pager(
            config = searchPagingConfig,
            pagingSourceFactory = {
                if (category.isNullOrBlank() || category == "Alle" || category == "Favoriten") {
                    // A null or blank category, "Alle" and "Favoriten" all search the whole
                    // playlist.
                    dao.pagingSearch(playlistKey, query)
                } else {
                    // category is a captured parameter, so every source this factory creates
                    // searches the same category.
                    dao.pagingSearchByCategory(playlistKey, query, category)
                }
            }
        ).flow.map { pagingData -> pagingData.map { entity -> entity.toMovie() } }
    }
}

// Maps every page of database entities to UI movie models.
private fun Flow<PagingData<MovieEntity>>.mapPaging(): Flow<PagingData<Movie>> = flow {
    this@mapPaging.collect { data ->
        emit(data.map { entity -> entity.toMovie() })
    }
}

/**
 * Turns a null category back into "" to match the blank-to-null mapping used on write. It copies
 * playlistKey into Movie, so movies from merged lists keep their source key.
 */
private fun MovieEntity.toMovie(): Movie =
    Movie(
        id = movieId,
        name = name,
        url = url,
        poster = poster,
        year = year,
        rating = rating,
        category = category ?: "",
        description = description,
        cast = cast,
        director = director,
        genre = genre,
        duration = duration,
        containerExtension = containerExtension,
        vodId = vodId,
        playlistKey = playlistKey
    )
