/*
 * Runs a full import against the panel process, with BackgroundRefresh.performFull filling movies
 * and series and channels written through AppRepos as the live-TV import writes them, then checks
 * counts, categories and word search per table. A second test checks that PlaylistCleanup.purge
 * empties all three tables for the playlist. Tables are addressed by keys built the same way as
 * the app's: a prefix, the server and the user name.
 */
package com.solderel.tv.data.repo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.PanelStandIn
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.lib.BackgroundRefresh
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistImportTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun key(prefix: String, pl: PlaylistData) =
        "${prefix}_${pl.xtreamServer}_${pl.xtreamUsername}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)

    /** Movies and series by BackgroundRefresh, channels stored as the live-TV import stores them. */
    private suspend fun import(pl: PlaylistData) {
        // The refresh result is asserted, so a failed movie or series import stops the test before
        // the channels are written.
        assertTrue(BackgroundRefresh.performFull(context, pl))
        val api = XtreamApi(pl)
        AppRepos.channels(context).replacePlaylist(key("ltv_v1", pl), api.getLiveChannels().map {
            // The group column receives the panel's category id, not a category name.
            Channel(id = "${it.streamId}", name = it.name, url = api.getLiveStreamUrl(it.streamId), group = it.categoryId, epgId = it.epgChannelId)
        })
    }

    @Test
    fun importFillsTheTablesAndSearchFindsEachKindByItsWords() = runBlocking {
        PanelStandIn().use { panel ->
            val pl = PlaylistData(type = "xtream", xtreamServer = panel.url, xtreamUsername = "demo", xtreamPassword = "demo123")
            import(pl)
            val channels = AppRepos.channels(context); val movies = AppRepos.movies(context); val series = AppRepos.series(context)

            // Ten live channels, six movies and four series are expected from the panel's demo
            // account.
            assertEquals(10, channels.count(key("ltv_v1", pl)))
            assertEquals(6, movies.count(key("v2_x", pl)))
            assertEquals(4, series.count(key("sr_v1", pl)))
            // The three movie categories come back by name, with two movies each.
            assertEquals(listOf("Action Movies" to 2, "Comedy Movies" to 2, "Documentary" to 2), movies.categories(key("v2_x", pl)).map { it.name to it.count })

            // "sport arena" matches two channel names, returned in the order shown.
            assertEquals(listOf("Sport Arena 1 HD", "Sport Arena 2"), channels.search(key("ltv_v1", pl), ftsPrefixQuery("sport arena")).map { it.name })
            assertEquals(listOf("Mountains of Fire"), movies.search(key("v2_x", pl), ftsPrefixQuery("mountains fire")).map { it.name })
            assertEquals(listOf("Case Files Berlin"), series.search(key("sr_v1", pl), ftsPrefixQuery("case berlin")).map { it.name })
        }
    }

    @Test
    fun purgingAPlaylistEmptiesItsChannelsMoviesAndSeries() = runBlocking {
        PanelStandIn().use { panel ->
            val pl = PlaylistData(type = "xtream", xtreamServer = panel.url, xtreamUsername = "demo", xtreamPassword = "demo123")
            import(pl)
            // purge receives only the PlaylistData, so it must derive the same three keys used by
            // the import.
            PlaylistCleanup.purge(context, pl)
            assertEquals(0, AppRepos.channels(context).count(key("ltv_v1", pl)))
            assertEquals(0, AppRepos.movies(context).count(key("v2_x", pl)))
            assertEquals(0, AppRepos.series(context).count(key("sr_v1", pl)))
        }
    }
}
