/*
 * Checks XtreamApi against the panel process that PanelStandIn starts: sign-in status, live and
 * series counts, movie categories, built movie URLs and VOD details, the all-movies stream batched
 * per category, a password full of URL characters, and a wrong password. Each test opens its own
 * panel inside use, so the process is destroyed when the test ends, even after a failed assertion.
 */
package com.solderel.tv.data.api

import com.solderel.tv.data.PanelStandIn
import com.solderel.tv.screens.movies.Movie
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    @Test
    fun catalogueAndVodInfoComeFromThePanel() = runBlocking {
        PanelStandIn().use { panel ->
            val api = XtreamApi("${panel.url}/", "demo", "demo123")
            assertEquals("Active", api.getAuth().userInfo?.status)
            assertEquals(10, api.countLive())
            assertEquals(4, api.countSeries())
            assertEquals(listOf("Action Movies", "Comedy Movies", "Documentary"), api.fetchCategories().map { it.categoryName })

            val action = api.streamMoviesByCategory("10", "Action Movies") { _, _ -> }
            assertEquals(listOf("The Last Harbor", "Iron Valley"), action.map { it.name })
            // The expected URL is server, "movie", user, password, then the stream id with its
            // file extension, here 1002.mkv for the second Action title.
            assertEquals("${panel.url}/movie/demo/demo123/1002.mkv", action[1].url)
            assertEquals("Action Movies", action[1].category)

            val info = api.fetchVodInfo(action[0].vodId!!)
            assertEquals("Mara Lind", info.director)
            assertEquals("Tom Berg, Ana Ruiz", info.cast)
        }
    }

    @Test
    fun allMoviesArriveOneCategoryPerBatch() = runBlocking {
        PanelStandIn().use { panel ->
            val api = XtreamApi(panel.url, "demo", "demo123")
            val batches = mutableListOf<Pair<List<Movie>, Int>>()
            // Category "99" yields no batch, so only Comedy and Docs arrive, in map order. The
            // number passed with each batch is the running count, 2 after Comedy and 4 after Docs,
            // which matches the returned total.
            val total = api.streamAllMoviesByCategory(mapOf("11" to "Comedy", "12" to "Docs", "99" to "Empty"), panel.url, "demo", "demo123") { b, n -> batches += b to n }
            assertEquals(4, total)
            assertEquals(listOf(2, 4), batches.map { it.second })
            assertEquals(listOf("Comedy", "Docs"), batches.map { it.first.first().category })
        }
    }

    @Test
    fun aPasswordWithUrlCharactersSignsIn() = runBlocking {
        PanelStandIn().use { panel ->
            val api = XtreamApi(panel.url, "kim", "a&b=c+d#e")
            assertEquals("Active", api.getAuth().userInfo?.status)
            assertEquals(10, api.countLive())
        }
    }

    @Test
    fun aWrongPasswordCountsNothing() = runBlocking {
        PanelStandIn().use { panel ->
            val api = XtreamApi(panel.url, "demo", "wrong")
            // A refused sign-in gives zero counts and zero streamed channels rather than an
            // exception.
            assertEquals(0, api.countLive())
            assertEquals(0, api.streamLiveChannels { })
        }
    }
}
