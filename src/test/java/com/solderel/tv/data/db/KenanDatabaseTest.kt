/*
 * Exercises the Room schema through ChannelsRepository, MoviesRepository and the channels DAO's
 * paging source. Each test instance builds a fresh in-memory database and closes it afterwards, so
 * no rows carry over between tests.
 */
package com.solderel.tv.data.db

import androidx.paging.PagingSource
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.db.dao.CategoryCount
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.repo.ChannelsRepository
import com.solderel.tv.data.repo.MoviesRepository
import com.solderel.tv.screens.movies.Movie
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KenanDatabaseTest {
    /**
     * allowMainThreadQueries lets the DAO calls made inside runBlocking run on the test thread
     * without Room refusing them.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), KenanDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun channelsAreCountedGroupedAndPagedPerPlaylist() = runBlocking {
        val repo = ChannelsRepository(db.channelsDao())
        val news = (1..5).map { Channel(id = "$it", name = "News $it", url = "u$it", group = "News") }
        repo.replacePlaylist("p1", news + Channel(id = "9", name = "Sport", url = "u9", group = "Sport"))
        // A second playlist that reuses stream id "1" must leave p1's categories at five News and
        // one Sport, so rows are kept apart by playlist key.
        repo.replacePlaylist("p2", listOf(Channel(id = "1", name = "Other", url = "o", group = "News")))

        assertEquals(listOf(CategoryCount("News", 5), CategoryCount("Sport", 1)), repo.categories("p1"))
        // The same stream listed under two groups keeps both rows.
        repo.replacePlaylist("p3", listOf("News", "Sport").map { Channel(id = "7", name = "Both", url = "b", group = it) })
        assertEquals(listOf(CategoryCount("News", 1), CategoryCount("Sport", 1)), repo.categories("p3"))
        // p1's six rows plus p2's one row give 7.
        assertEquals(7, repo.countMerged(listOf("p1", "p2")))
        assertEquals(5, repo.totalCount("p1", "News").first())

        val dao = db.channelsDao()
        // A Refresh load with a null key and a load size of 2 returns the first page; its nextKey
        // feeds the Append load, which continues with News 3 and News 4.
        val first = dao.pagingByGroup("p1", "News").load(PagingSource.LoadParams.Refresh(null, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf("News 1", "News 2"), first.data.map { it.name })
        val second = dao.pagingByGroup("p1", "News").load(PagingSource.LoadParams.Append(first.nextKey!!, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf("News 3", "News 4"), second.data.map { it.name })

        // p1 holds six rows: the row after position 4 is Sport, and position 5, the last, has no
        // next row, so null comes back.
        assertEquals("Sport", repo.nextChannel("p1", 4)?.name)
        assertEquals(null, repo.nextChannel("p1", 5))
    }

    @Test
    fun aMultiWordSearchFindsTheTitleItsWordsName() = runBlocking {
        val movies = MoviesRepository(db.moviesDao())
        movies.insertMovies("m", listOf(Movie(id = "1", name = "The Last Harbor", url = "a", category = "Action")))
        movies.insertMovies("m", listOf(Movie(id = "2", name = "Harbor Nights", url = "b", category = "Drama")))

        // Both titles contain "harbor"; the expected order puts Harbor Nights before The Last
        // Harbor.
        assertEquals(listOf("Harbor Nights", "The Last Harbor"), movies.search("m", ftsPrefixQuery("harbor")).map { it.name })
        // The stray spaces and quote in the raw text must still become a query needing both words,
        // so only The Last Harbor matches.
        assertEquals(listOf("The Last Harbor"), movies.search("m", ftsPrefixQuery(" last  \"harbor ")).map { it.name })
        // "Alle" does not restrict to a category: the match sits in Action yet is counted. An
        // empty query with Drama counts that category alone.
        assertEquals(1, movies.countForCategory("m", "Alle", ftsPrefixQuery("last harbor"), null))
        assertEquals(1, movies.countForCategory("m", "Drama", "", null))
    }
}
