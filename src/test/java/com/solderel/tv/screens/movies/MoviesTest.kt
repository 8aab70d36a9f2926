/*
 * Runs MoviesViewModel and MoviesScreen under Robolectric against the panel opened once per class
 * in the companion object. The panel's url is the Xtream server of the single playlist that each
 * test starts from. Before each test the preferences, AppMovieCache and the mv_ files are cleared,
 * so every ViewModel loads the catalogue from the panel again. Grid feeds the ViewModel's paged
 * flow into a PagingDataPresenter so tests can read the loaded names. waitFor advances the paused
 * main looper while it polls, which lets coroutines, delays and Compose frames make progress. The
 * screen tests walk the semantics tree to read texts and click nodes, and they check the panel's
 * request log.
 */
package com.solderel.tv.screens.movies

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.PanelStandIn
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.WatchProgress
import com.solderel.tv.lib.I18n
import com.solderel.tv.screens.ChatResult
import com.solderel.tv.screens.PendingPlayCache
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The qualifiers fix a 960 by 540 dp landscape screen at xhdpi, so the screen tests always lay out
 * at the same size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class MoviesTest {
    /**
     * One panel serves every test of the class and is closed after the last one, so its request
     * log is shared and checks search it with any().
     */
    companion object {
        private lateinit var panel: PanelStandIn
        /**
         * A getter rather than a stored value, because panel is lateinit and only set in
         * startPanel; reading it earlier throws.
         */
        private val server get() = panel.url
        /** The stand-in's request log. */
        private val requests get() = panel.requests

        @BeforeClass @JvmStatic fun startPanel() { panel = PanelStandIn() }

        @AfterClass @JvmStatic fun stopPanel() { panel.close() }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    /**
     * Every ViewModel a test creates goes in here, so stopViewModels can cancel its scope.
     */
    private val vms = mutableListOf<MoviesViewModel>()

    @Before fun panelPlaylist() { runBlocking {
        // No backend here: trending and TMDB lookups fail fast and the local fallbacks apply.
        System.setProperty("solderel.mediaBackend", "http://127.0.0.1:9")
        // Starts from empty preferences, so the favourites, watch progress and hidden categories
        // that earlier tests wrote do not carry over.
        prefs.clearAll()
        val pl = PlaylistData(type = "xtream", name = "Panel", xtreamServer = server, xtreamUsername = "demo", xtreamPassword = "demo123")
        prefs.setAllPlaylists(listOf(pl))
        prefs.setActivePlaylistIndex(0)
        // Drops the in-memory and file caches, so the ViewModel fetches the catalogue from the
        // panel instead of reusing one saved by an earlier test.
        AppMovieCache.clear()
        app.filesDir.listFiles()?.filter { it.name.startsWith("mv_") }?.forEach { it.delete() }
    } }

    /** Stops the loads of this test's ViewModels, so they cannot write into the next test's rows. */
    @After fun stopViewModels() { vms.forEach { it.viewModelScope.cancel() } }

    /**
     * Checks the condition before the deadline, so a condition that already holds returns at once.
     * Each round moves the looper clock on 20 ms and also sleeps 20 ms of real time for work on
     * other threads. After 30 s, check throws IllegalStateException carrying the label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Advances the paused main looper's clock, so delays and frames run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20)
        }
    }

    /** Names of the movies the paged grid currently holds. */
    private class Grid(vm: MoviesViewModel) {
        /**
         * Page events are ignored; the tests only read snapshot().
         */
        val presenter = object : PagingDataPresenter<Movie>() {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<Movie>) {}
        }
        /**
         * Collection runs on the main looper that waitFor idles, so it only advances while a test
         * waits. Each test must cancel this scope itself.
         */
        val scope = CoroutineScope(Dispatchers.Main)
        /**
         * collectLatest drops the old PagingData when a category or search change emits a new one.
         */
        init { scope.launch { vm.pagedMovies.collectLatest { presenter.collectFrom(it) } } }
        fun names() = presenter.snapshot().items.map { it.name }.sorted()
    }

    private fun loadedVm(): MoviesViewModel {
        val vm = MoviesViewModel(app).also { vms += it }
        // Six is the panel's whole catalogue for this account; waiting for the total as well as
        // the end of loading keeps a half-filled state out of the asserts.
        waitFor("movies from the panel") { !vm.uiState.value.isLoading && vm.uiState.value.dbAllMoviesTotal == 6 }
        return vm
    }

    @Test
    fun moviesFromThePanelArePagedByCategory() {
        val vm = loadedVm()
        val grid = Grid(vm)
        waitFor("all movies") { grid.names().size == 6 }
        // "Alle" must come first and carry the total (2 + 2 + 2 = 6); the other categories are
        // sorted by name here because their order is not what is under test.
        assertEquals(listOf("Alle" to 6, "Action Movies" to 2, "Comedy Movies" to 2, "Documentary" to 2),
            vm.uiState.value.catItems.map { it.name to it.count }.let { listOf(it[0]) + it.drop(1).sortedBy { c -> c.first } })
        vm.setActiveCategory("Comedy Movies")
        waitFor("comedies") { grid.names() == listOf("Family Weekend", "Office Chaos") }
        // The total is awaited on its own, since it can settle after the grid's items.
        waitFor("the count") { vm.pagedMoviesTotal.value == 2 }
        // The VOD id and the category reach the rows, so detail pages can ask the panel.
        assertEquals(setOf("1003" to "Comedy Movies", "1004" to "Comedy Movies"),
            presenterItems(grid).map { it.vodId to it.category }.toSet())
        // Stops the collector so it does not keep running on the main looper into the next test.
        grid.scope.cancel()
    }

    private fun presenterItems(g: Grid) = g.presenter.snapshot().items

    @Test
    fun searchFindsAMovieByTwoWords() {
        val vm = loadedVm()
        val grid = Grid(vm)
        // The query is lower case and leaves out "The", so it only matches if the search ignores
        // case and need not start at the title's beginning.
        vm.setSearchQuery("last harbor")
        waitFor("the search") { grid.names() == listOf("The Last Harbor") }
        assertEquals(listOf("The Last Harbor"), vm.uiState.value.filtered.map { it.name })
        waitFor("the count") { vm.pagedMoviesTotal.value == 1 }
        grid.scope.cancel()
    }

    @Test
    fun hiddenCategoryOfThePlaylistLeavesTheSidebar() {
        val vm = loadedVm()
        // Stored under the playlist key taken from the ViewModel's state; the ViewModel only sees
        // it after reloadHiddenMovieCategories.
        runBlocking { prefs.setHiddenMovieCategories(setOf("Comedy Movies"), vm.playlistKeyFromState()) }
        vm.reloadHiddenMovieCategories()
        waitFor("the hidden category") { vm.uiState.value.catItems.none { it.name == "Comedy Movies" } }
        assertTrue(vm.uiState.value.catItems.any { it.name == "Action Movies" })
    }

    @Test
    fun favouriteGetsItsOwnCategory() {
        val vm = loadedVm()
        // 1003 is "Family Weekend", as the category test shows.
        vm.toggleFavorite("1003")
        // Favourites appear as the first category, with one entry.
        waitFor("the favourite") { vm.uiState.value.catItems.firstOrNull()?.let { it.name to it.count } == ("Favoriten" to 1) }
        vm.setActiveCategory("Favoriten")
        // Read from the uiState rows rather than the paged grid.
        waitFor("favourites only") { vm.uiState.value.rows.flatten().map { it.name } == listOf("Family Weekend") }
        assertEquals(setOf("1003"), runBlocking { prefs.getMovieFavorites() })
    }

    @Test
    fun continueWatchingKeepsStartedMoviesOnly() {
        val now = System.currentTimeMillis()
        runBlocking {
            prefs.setWatchProgress("1002", WatchProgress(600, 6000, now))   // 10 %
            prefs.setWatchProgress("1001", WatchProgress(5700, 6000, now))  // 95 %: finished
            prefs.setWatchProgress("1005", WatchProgress(20, 6000, now))    // under 30 s
        }
        // The progress is written before the ViewModel exists, so its first load reads it. Of the
        // three entries only 1002 is expected to count as started.
        val vm = loadedVm()
        waitFor("continue watching") { vm.uiState.value.watchMovies.isNotEmpty() }
        val wm = vm.uiState.value.watchMovies.single()
        assertEquals("Iron Valley" to 600L, wm.movie.name to wm.position)
        // 600 of 6000 gives 0.1.
        assertEquals(0.1f, wm.percent, 0.001f)
        assertTrue(vm.uiState.value.rightData.contains(RightItem.Weiterschauen))
        vm.removeFromWatch("1002")
        waitFor("the removal") { vm.uiState.value.watchMovies.isEmpty() }
        // Removing a movie also deletes its stored progress.
        assertFalse(runBlocking { prefs.getAllWatchProgressIds() }.contains("1002"))
    }

    @Test
    fun switchingThePlaylistInPreferencesReloadsTheCatalogue() {
        val vm = loadedVm()
        val trial = PlaylistData(type = "xtream", name = "Trial", xtreamServer = server, xtreamUsername = "trial", xtreamPassword = "trial123")
        runBlocking {
            prefs.setAllPlaylists(listOf(prefs.getAllPlaylists()[0], trial))
            prefs.setActivePlaylistIndex(1)
            // Only the preferences change; the ViewModel has to notice the switch on its own.
            prefs.setPlaylist(trial)
        }
        waitFor("the reload") { vm.uiState.value.activePlaylistIdx == 1 && !vm.uiState.value.isLoading }
        // The key starts with "v2_x_" and ends with the username, here "_trial".
        assertTrue(vm.playlistKeyFromState().startsWith("v2_x_") && vm.playlistKeyFromState().endsWith("_trial"))
        waitFor("the new playlist's rows") { vm.uiState.value.dbAllMoviesTotal == 6 }
    }

    @Test
    fun m3uKeepsOnlyMovieEntries() {
        // Of the five entries only Film A and Film D are expected to survive. Film D's empty
        // group-title ends up as "Sonstige".
        val m3u = """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://x/a.png" group-title="Action",Film A
            http://p/movie/u/p/1.mp4
            #EXTINF:-1 group-title="News",Channel B
            http://p/live/u/p/2.ts
            #EXTINF:-1 group-title="Drama Serie",Episode C
            http://p/series/u/p/3.mkv
            #EXTINF:-1 group-title="",Film D
            http://p/files/d.mkv
            #EXTINF:-1 group-title="Kanal 1",Sender E
            http://p/stream/e.mp4
        """.trimIndent()
        // parseM3UStream is called directly. The ViewModel is still added to vms, so the load it
        // starts on creation is cancelled after the test.
        val movies = MoviesViewModel(app).also { vms += it }.parseM3UStream(m3u.reader().buffered())
        assertEquals(listOf("Film A" to "Action", "Film D" to "Sonstige"), movies.map { it.name to it.category })
        assertEquals("http://p/movie/u/p/1.mp4", movies[0].url)
        assertEquals("http://x/a.png", movies[0].poster)
    }

    @Test
    fun screenListsTheCatalogueAndTheDetailShowsVodInfoAndPlayRequestsTheMovie() {
        // setup() takes the activity through create, start and resume before the screen is set.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { MoviesScreen(onShowHome = {}, onNavigateToMovies = {}, autoOpenAiChat = false) }
        waitFor("categories and movies") { texts(activity).containsAll(listOf("Action Movies", "Documentary", "The Last Harbor")) }
        click(activity, "Comedy Movies")
        // "2 Filme" is the count label of the chosen category.
        waitFor("the comedies") { texts(activity).containsAll(listOf("2 Filme", "Family Weekend", "Office Chaos")) }
        click(activity, "Family Weekend")
        waitFor("the panel's VOD info") { texts(activity).containsAll(listOf("A family trip to the lake goes wrong in every possible way.", "Jana Koch")) }
        // The button label is looked up through I18n, so the test follows the app's current
        // language.
        click(activity, I18n.t("detail.play"))
        // The path is built from the playlist's username, password, the VOD id and .mp4.
        waitFor("the stream request") { requests.any { it.startsWith("GET /movie/demo/demo123/1003.mp4") } }
        controller.pause().stop().destroy()
    }

    @Test
    fun movieFromTheAiChatShowsItsVodInfo() {
        // Queued before the screen exists; with autoOpenAiChat true, the screen is expected to
        // open this movie's detail.
        PendingPlayCache.pushMovie(ChatResult(id = "1003", name = "Family Weekend", type = "movie", url = "$server/movie/demo/demo123/1003.mp4"))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { MoviesScreen(onShowHome = {}, onNavigateToMovies = {}, autoOpenAiChat = true) }
        waitFor("the panel's VOD info") { texts(activity).containsAll(listOf("A family trip to the lake goes wrong in every possible way.", "Jana Koch")) }
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()   // a frame left scheduled would stall the next test's composition
    }

    /**
     * Depth-first search of the view tree for the first view that implements RootForTest. It
     * returns null if there is none, and the !! in allNodes then throws.
     */
    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * Pre-order flattening, parent before children, over the unmerged tree, so a button's label
     * shows up as a node of its own.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    /** Lays out pending changes first: frames of the paused looper do not always reach the lists. */
    private fun allNodes(a: ComponentActivity) = root(a.window.decorView)!!.let { r ->
        r.measureAndLayoutForTest(); nodes(r.semanticsOwner.unmergedRootSemanticsNode) }
    /**
     * A node can carry several Text values, so they are all flattened.
     */
    private fun texts(a: ComponentActivity) = allNodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the last-drawn clickable node that holds the text (the grid comes after the trending row). */
    private fun click(a: ComponentActivity, text: String) {
        // A clickable node matches if any node in its subtree holds the text, so clickable
        // ancestors match too. Pre-order lists them first, which makes last() prefer the innermost
        // and later-drawn match. It throws NoSuchElementException if none matches.
        val node = allNodes(a).last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }
        // Calls the semantics action directly instead of sending touch events; the !! throws if
        // the action has no lambda.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
