/*
 * Runs SeriesViewModel, SeriesScreen and the detail and player composables under Robolectric
 * against one panel shared by the class. Before each test the memory cache is dropped and the
 * single panel playlist is stored again. Other preferences are not cleared, so favourites and
 * positions written by one test are still there in later ones. Some tests go through the ViewModel
 * and a Grid that collects its paged flow. Others call loadSeriesDetail or compose one screen
 * directly and drive it through the semantics tree. waitFor advances the main looper's clock so
 * the debounce and dispatches can run.
 */
package com.solderel.tv.screens.series

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.PanelStandIn
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class SeriesTest {
    companion object {
        private lateinit var panel: PanelStandIn
        private val server get() = panel.url
        /** The stand-in's request log. */
        private val requests get() = panel.requests

        @BeforeClass @JvmStatic fun startPanel() { panel = PanelStandIn() }

        @AfterClass @JvmStatic fun stopPanel() { panel.close() }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)

    @Before fun panelPlaylist() = runBlocking {
        // Without this, a new ViewModel could take its list from a previous test's cache instead
        // of the panel.
        SeriesViewModel.setMemCache(null)
        prefs.setAllPlaylists(listOf(PlaylistData(type = "xtream", name = "Panel", xtreamServer = server,
            xtreamUsername = "demo", xtreamPassword = "demo123")))
        prefs.setActivePlaylistIndex(0)
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Moves the main looper's clock along, so delays (search debounce) run out too.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20)
        }
    }

    /** Names of the series the paged grid currently holds. */
    private class Grid(vm: SeriesViewModel) {
        val presenter = object : PagingDataPresenter<SeriesItem>() {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<SeriesItem>) {}
        }
        val scope = CoroutineScope(Dispatchers.Main)
        init { scope.launch { vm.pagedSeries.collectLatest { presenter.collectFrom(it) } } }
        fun names() = presenter.snapshot().items.map { it.name }.sorted()
    }

    private fun loadedVm(): SeriesViewModel {
        val vm = SeriesViewModel(app)
        // Only waits for loading to end; tests that need more wait for it themselves.
        waitFor("series from the panel") { !vm.uiState.value.isLoading }
        return vm
    }

    @Test
    fun seriesFromThePanelArePagedByCategory() {
        val vm = loadedVm()
        val grid = Grid(vm)
        waitFor("all series") { grid.names().size == 4 }
        // The order is asserted as delivered; Alle counts 2 + 2 = 4.
        assertEquals(listOf("Alle" to 4, "Drama Series" to 2, "Crime Series" to 2), vm.uiState.value.catItems.map { it.name to it.count })
        vm.setActiveCategory("Crime Series")
        waitFor("crime series") { grid.names() == listOf("Case Files Berlin", "Dark Streets") }
        waitFor("the count") { vm.seriesTotal.value == 2 }
        grid.scope.cancel()
    }

    @Test
    fun searchFindsASeriesByItsWords() {
        val vm = loadedVm()
        val grid = Grid(vm)
        vm.setSearchQuery("harbor lights")
        waitFor("the search") { grid.names() == listOf("Harbor Lights") }
        // The debounced query only changes once its delay has run out on the advanced looper
        // clock.
        assertEquals("harbor lights", vm.uiState.value.debouncedSearchQuery)
        grid.scope.cancel()
    }

    @Test
    fun favouritesCategoryShowsOnlyFavourites() {
        val vm = loadedVm()
        val grid = Grid(vm)
        // 503 is "Dark Streets".
        vm.toggleFavorite("503")
        waitFor("the favourite") { vm.uiState.value.favorites == setOf("503") }
        vm.setActiveCategory("Favoriten")
        waitFor("favourites only") { grid.names() == listOf("Dark Streets") }
        assertEquals(setOf("503"), runBlocking { prefs.getSeriesFavorites() })
        grid.scope.cancel()
    }

    @Test
    fun screenListsThePanelsSeriesAndOpensOneWithItsSeasons() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { SeriesScreen(onShowHome = {}, onNavigateToSeries = {}, autoOpenAiChat = false) }
        waitFor("the grid") { texts(activity).containsAll(listOf("Drama Series", "Crime Series", "Harbor Lights", "Dark Streets")) }
        click(activity, texts = { it == "Harbor Lights" }, nth = 0)
        // A label that starts with the localised season prefix and ends in " 2" shows that the
        // second season has loaded.
        waitFor("the seasons") { texts(activity).any { it.endsWith(" 2") && it.startsWith(I18n.t("series.detail.season")) } }
        close(controller)
    }

    @Test
    fun detailListsSeasonsAndEpisodesFromThePanel() {
        // These holders are the outputs checked below; the others passed to the loader are not
        // read.
        val seasons = mutableStateOf<List<SeriesSeason>>(emptyList())
        val active = mutableStateOf<SeriesSeason?>(null)
        val loading = mutableStateOf(true)
        val description = mutableStateOf<String?>(null)
        // The loader hands its results to the main thread, so the test idles it while waiting.
        val job = CoroutineScope(Dispatchers.IO).launch {
            loadSeriesDetail(prefs, SeriesItem(id = "501", name = "Harbor Lights"), description, mutableStateOf(null),
                mutableStateOf(null), mutableStateOf(null), seasons, active, loading, mutableStateOf(null), mutableStateOf(emptyList()))
        }
        waitFor("the detail") { job.isCompleted }
        assertEquals(listOf(1, 2), seasons.value.map { it.seasonNum })
        // The first season lists three episodes in panel order.
        assertEquals(listOf("70011", "70012", "70013"), seasons.value[0].episodes.map { it.id })
        val ep = seasons.value[1].episodes[0]
        // Built from the server, username, password, the episode id and its .mp4 container.
        assertEquals("$server/series/demo/demo123/70021.mp4", ep.url)
        // The label is SxxEyy, two spaces, then the panel's episode title.
        assertEquals("S02E01  Harbor Lights S02E01 - New Season", ep.displayTitle())
        // The first season is active after loading.
        assertEquals(1, active.value?.seasonNum)
        assertEquals(false, loading.value)
        assertEquals("Life and love in a small fishing town by the sea.", description.value)
    }

    @Test
    fun playingAnEpisodeRequestsItsStreamFromThePanel() {
        val ep = SeriesEpisode(id = "70012", title = "Harbor Lights S01E02 - The Storm",
            url = "$server/series/demo/demo123/70012.mkv", episodeNum = 2, seasonNum = 1)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        // The stream is requested as soon as the player composes, with start position 0.
        activity.setContent { SeriesEpisodePlayer(SeriesItem(id = "501", name = "Harbor Lights"), ep, 0L, onBack = {}) }
        waitFor("the stream request") { requests.any { it.startsWith("GET /series/demo/demo123/70012.mkv") } }
        assertTrue(texts(activity).contains("S01E02  Harbor Lights S01E02 - The Storm"))
        close(controller)   // releases the player and its connection
    }

    @Test
    fun continueWatchingListsTheSeriesWithItsEpisodeAndTheDetailResumesThere() {
        // Episode 70012 of series 501 at 600 of 2640 seconds, shown as 10:00 / 44:00.
        runBlocking { prefs.saveSeriesPosition("70012", "501", 600, 2640) }
        val vm = loadedVm()
        waitFor("continue watching") { vm.uiState.value.watchSeries.any { it.series.id == "501" } }
        val ws = vm.uiState.value.watchSeries.first { it.series.id == "501" }
        assertEquals("70012", ws.episodeId)
        assertTrue(vm.uiState.value.rightData.contains(SeriesRightItem.Weiterschauen))

        var played: Pair<String, Long>? = null
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent {
            SeriesDetailScreen(ws.series, "weiterschauen", onBack = {}, onPlay = { _, e, pos -> played = e.id to pos })
        }
        waitFor("the resume button") { texts(activity).any { it.contains("10:00 / 44:00") } }
        // Picks the first "▶ " button that has text after the arrow.
        click(activity, texts = { it.startsWith("▶ ") && it != "▶ " }, nth = 0)
        assertEquals("70011" to 0L, played)   // the first episode has no saved position
        played = null
        // The second "▶ " match is the resume entry for the saved episode.
        click(activity, texts = { it.startsWith("▶ ") }, nth = 1)
        assertEquals("70012" to 600L, played)
        close(controller)
    }

    @Test
    fun continueWatchingFindsSeriesBeyondTheOnesKeptInMemory() {
        runBlocking { prefs.saveSeriesPosition("70311", "503", 900, 3000) }
        val vm = loadedVm()
        vm.allSeries = emptyList()   // as for a series past the first 5000 of a large panel
        // loadWatchSeries has to find series 503 even though the in-memory list is empty.
        runBlocking { vm.loadWatchSeries() }
        assertTrue(vm.uiState.value.watchSeries.any { it.series.name == "Dark Streets" && it.episodeId == "70311" })
    }

    @Test
    fun categorySortIsSavedSoManageCategoriesReadsIt() {
        val vm = loadedVm()
        vm.setCategorySort(SeriesCategorySort.ZA)
        // The sort is saved as "za" under the series playlist key.
        waitFor("the sort") { runBlocking { prefs.getSeriesCatSortFor(vm.seriesPlaylistKey()) } == "za" }
        // With ZA, "Drama Series" comes before "Crime Series", and "Alle" stays first.
        assertEquals(listOf("Alle", "Drama Series", "Crime Series"), vm.uiState.value.catItems.map { it.name })
        // The playlist key is the cache key built from the server and the username.
        assertEquals(vm.buildSeriesCacheKey(server, "demo"), vm.seriesPlaylistKey())
        assertTrue(vm.seriesPlaylistKey().startsWith("sr_v1_"))
    }

    /**
     * Ends the activity and runs what its composition left on the main looper; otherwise Compose's
     * UI dispatcher keeps a dispatch pending that the next test's looper never runs.
     */
    private fun close(controller: ActivityController<ComponentActivity>) {
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    // measureAndLayoutForTest: a lazy list composes its rows only when it is measured.
    private fun allNodes(a: ComponentActivity) = root(a.window.decorView)!!.also { it.measureAndLayoutForTest() }
        .semanticsOwner.unmergedRootSemanticsNode.let { nodes(it) }
    private fun texts(a: ComponentActivity) = allNodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the nth clickable node whose text matches. */
    private fun click(a: ComponentActivity, texts: (String) -> Boolean, nth: Int) {
        // Same matching as a pre-order walk over clickable nodes whose subtree has matching text.
        // nth indexes these matches and throws if there are fewer.
        val clickable = allNodes(a).filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { texts(it.text) } } }
        clickable[nth].config[SemanticsActions.OnClick].action!!.invoke()
        // Runs what the click queued before the test reads the result.
        ShadowLooper.idleMainLooper()
    }
}
