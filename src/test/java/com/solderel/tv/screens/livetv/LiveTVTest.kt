/*
 * Tests LiveTVViewModel and LiveTVScreen against a PanelStandIn started once for the class, whose
 * URL becomes an xtream playlist with demo credentials. Before each test, that playlist's stored
 * data and category settings are purged and it is stored as the only active playlist, so every
 * view model imports it afresh. View models come either from private stores (newViewModel) or from
 * the activity of a composed screen (screen). waitFor polls a condition and idles the main looper
 * until 40 seconds pass. texts() reads the screen by forcing a layout and then walking the
 * semantics tree.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.repo.PlaylistCleanup
import com.solderel.tv.data.PanelStandIn
import com.solderel.tv.data.storage.AppPreferences
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The panel data the tests expect: ten channels in News, Sports and XXX Adult 18+, three of them
 * in News.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class LiveTVTest {
    companion object {
        /**
         * lateinit because startPanel sets it before any test runs.
         */
        private lateinit var panel: PanelStandIn
        /**
         * A getter, so panel is read only when the URL is needed.
         */
        private val server get() = panel.url
        /** The stand-in's request log. */
        private val requests get() = panel.requests

        @BeforeClass @JvmStatic fun startPanel() { panel = PanelStandIn() }

        /**
         * Closed once, after the last test of the class.
         */
        @AfterClass @JvmStatic fun stopPanel() { panel.close() }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    /**
     * Every store newViewModel creates; each is cleared after the test.
     */
    private val stores = mutableListOf<ViewModelStore>()
    /**
     * A getter that builds the playlist from the panel's URL on every read.
     */
    private val playlist get() = PlaylistData(type = "xtream", name = "Panel", xtreamServer = server,
        xtreamUsername = "demo", xtreamPassword = "demo123")

    /**
     * The panel's playlist, with its Room rows, disk cache and category settings removed, so each
     * test imports afresh (the preferences outlive a test).
     */
    @Before fun setPlaylist(): Unit = runBlocking {
        PlaylistCleanup.purge(app, playlist)
        val key = "ltv_v1_${server}_demo".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
        // Default sort with no custom order and no hidden categories, so sort and hide changes
        // made by an earlier test do not carry over.
        prefs.setLiveTvCategorySettings("default", emptyList(), key)
        prefs.setHiddenLiveTvCategories(emptySet(), key)
        prefs.setPlaylist(playlist)
        prefs.setAllPlaylists(listOf(playlist))
        // Only index 0 is active.
        prefs.setActivePlaylists(listOf(0))
        // No favourites at the start, so the favourite count and list depend on this test alone.
        prefs.setFavorites(emptySet())
    }

    private val activities = mutableListOf<ActivityController<ComponentActivity>>()

    /**
     * Closes the screens (releasing their players) and clears the view models. The looper runs on
     * after the close: a frame left scheduled would stall the next test's composition.
     */
    @After fun clear() {
        activities.forEach { it.pause().stop().destroy() }
        // Clearing a ViewModelStore calls onCleared on the view models it holds.
        stores.forEach { it.clear() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * A store tied to no activity, so each call returns a new LiveTVViewModel; the store is kept
     * so clear() can empty it.
     */
    private fun newViewModel(): LiveTVViewModel =
        ViewModelProvider(ViewModelStore().also { stores += it }, ViewModelProvider.AndroidViewModelFactory(app))[LiveTVViewModel::class.java]

    /**
     * Checks cond, and between checks idles the main looper for 100 ms of its clock and sleeps 20
     * ms of real time, so both posted work and background threads move on. After 40 s it fails,
     * naming what and showing the value seen() returns at that moment.
     */
    private fun waitFor(what: String, seen: () -> Any? = { null }, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; seen: ${seen()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }

    private fun LiveTVViewModel.cats() = uiState.value.catItems.map { it.name }

    /**
     * A new view model, returned once News appears among its categories.
     */
    private fun loaded(): LiveTVViewModel = newViewModel().also { vm -> waitFor("categories") { "News" in vm.cats() } }

    /** The News channels as the paged list hands them over (from Room). */
    private fun newsChannels(vm: LiveTVViewModel): List<Channel> {
        var news = emptyList<Channel>()
        // Reads the News rows straight from Room under the view model's lastLiveTvKey, polling
        // until all three are there.
        waitFor("News in Room") { news = runBlocking { AppRepos.channels(app).channelsInGroup(vm.lastLiveTvKey, "News") }; news.size == 3 }
        return news
    }

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    // measureAndLayoutForTest: Robolectric draws no frames, and a lazy list composes its rows only when measured.
    private fun texts(a: ComponentActivity) = nodes(root(a.window.decorView)!!.also { it.measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode)
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Composes LiveTVScreen in a new activity and takes LiveTVViewModel from that activity's
     * ViewModelProvider; tests drive the screen through that view model.
     */
    private fun screen(): Pair<ComponentActivity, LiveTVViewModel> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
        activity.setContent { LiveTVScreen(onShowHome = {}, onNavigateToChannels = {}) }
        val vm = ViewModelProvider(activity)[LiveTVViewModel::class.java]
        waitFor("categories") { "News" in vm.cats() }
        return activity to vm
    }

    @Test
    fun importedCategoriesAndTheirChannelsAreListed() {
        val vm = loaded()
        // Alle and Favoriten come first, then the panel's groups; Alle's count of 10 covers every
        // channel.
        assertEquals(listOf("Alle", "Favoriten", "News", "Sports", "XXX Adult 18+"), vm.cats())
        assertEquals(10, vm.uiState.value.catItems.first().count)
        vm.setActiveCategory("News")
        // The filtered list is read right after setActiveCategory, with no wait.
        assertEquals(listOf("Solde News HD", "World Report", "Business Today FHD"), vm.uiState.value.filteredChannels.map { it.name })
    }

    @Test
    fun m3uPlaylistIsImportedWithItsGroups() {
        // The same panel as M3U, with the credentials in the query string.
        val m3u = PlaylistData(type = "m3u", name = "M3U", url = "$server/playlist.m3u?username=demo&password=demo123")
        runBlocking { prefs.setPlaylist(m3u); prefs.setAllPlaylists(listOf(m3u)) }
        val vm = loaded()
        assertEquals(listOf("Alle", "Favoriten", "News", "Sports", "XXX Adult 18+"), vm.cats())
        // Each stream URL has the panel's /live/user/password/id.ts form.
        assertEquals("$server/live/demo/demo123/101.ts", vm.uiState.value.allChannels.first().url)
        // Waits up to 20 s for the paged total to become positive, then expects all ten channels.
        assertEquals(10, runBlocking { withTimeout(20_000) { vm.pagedChannelsTotal.first { it > 0 } } })
    }

    @Test
    fun playlistsMergedBeforeTheScreenOpensAreAllLoaded() {
        val m3u = PlaylistData(type = "m3u", name = "M3U", url = "$server/playlist.m3u?username=demo&password=demo123")
        // Both playlists are active at once, and each supplies the same channels.
        runBlocking { prefs.setAllPlaylists(listOf(playlist, m3u)); prefs.setActivePlaylists(listOf(0, 1)) }
        val vm = newViewModel()
        // The counts double when merged: 20 in Alle and 6 in News, half from each playlist.
        waitFor("both playlists", { vm.uiState.value.catItems }) {
            vm.uiState.value.catItems.map { it.name to it.count }.containsAll(listOf("Alle" to 20, "News" to 6)) }
    }

    @Test
    fun searchFindsAChannelByTwoWords() {
        val (activity, vm) = screen()
        waitFor("the list", { texts(activity) }) { "World Report" in texts(activity) }
        vm.setChSearch("news solde")   // words in any order do not match; in order they do
        // Neither channel may show for the reversed words.
        waitFor("no match", { texts(activity) }) { "World Report" !in texts(activity) && "Solde News HD" !in texts(activity) }
        vm.setChSearch("solde hd")
        waitFor("the match", { texts(activity) }) { "Solde News HD" in texts(activity) }
        assertFalse("World Report" in texts(activity))
        assertEquals(1, runBlocking { withTimeout(20_000) { vm.pagedChannelsTotal.first() } })   // the header count, as the list matches
        vm.setActiveCategory("News"); vm.setChSearch("news")
        // Waits for the debounced search to take the new text before the count is read.
        waitFor("the search", { vm.uiState.value.debouncedChSearch }) { vm.uiState.value.debouncedChSearch == "news" }
        assertEquals(1, runBlocking { withTimeout(20_000) { vm.pagedChannelsTotal.first() } })   // in a category only names match
    }

    @Test
    fun selectingAChannelRequestsItsStreamAndShowsNowNextFromXmltv() {
        val (activity, vm) = screen()
        val ch = newsChannels(vm).first()
        vm.selectChannel(ch)
        // The panel's request log must show a GET for the channel's stream path.
        waitFor("the stream request") { requests.any { it.startsWith("GET /live/demo/demo123/101.ts") } }
        assertEquals("$server/live/demo/demo123/101.ts", vm.uiState.value.playerUrl)
        waitFor("now/next") { vm.uiState.value.epgData.isNotEmpty() }
        val titles = listOf("Morning News", "Weather", "Newsroom Live", "Press Review")
        // Exactly two of the four programme titles must show, the now and next entries; endsWith
        // accepts text placed before a title.
        waitFor("now/next on screen", { texts(activity) }) { texts(activity).count { t -> titles.any { t.endsWith(it) } } == 2 }
    }

    @Test
    fun favouriteToggleIsKeptAcrossARestart() {
        val vm = loaded()
        // Channel 102 is World Report, as the favourites list checked below shows.
        vm.toggleFavorite("102")
        // The Favoriten count changes at once, before the save is awaited.
        assertEquals(1, vm.uiState.value.catItems.first { it.name == "Favoriten" }.count)   // the category row's count
        waitFor("saved") { runBlocking { prefs.getFavorites() } == setOf("102") }
        assertTrue("News" in vm.cats())   // the save does not reload the screen
        // A second view model, whose favourites can only come from preferences, plays the part of
        // a restart.
        val again = loaded()
        waitFor("favourites read") { again.uiState.value.favorites == setOf("102") }
        again.setActiveCategory("Favoriten")
        waitFor("favourite channels") { again.uiState.value.filteredChannels.map { it.name } == listOf("World Report") }
        again.toggleFavorite("102")
        waitFor("removed") { runBlocking { prefs.getFavorites() }.isEmpty() }
    }

    @Test
    fun hiddenCategoryStaysHiddenAndSortIsSavedAsManageCategoriesReadsIt() {
        val vm = loaded()
        vm.toggleHiddenCategory("XXX Adult 18+")
        waitFor("hidden") { "XXX Adult 18+" !in vm.cats() }
        vm.setCategorySort(LiveTvCatSort.ZA)
        // ZA reverses the named groups while Alle and Favoriten stay in front, and the hidden
        // adult group stays out.
        assertEquals(listOf("Alle", "Favoriten", "Sports", "News"), vm.cats())
        val key = runBlocking { vm.liveTvPlaylistKey() }
        // The sort is stored as the lowercase value "za".
        waitFor("sort saved") { runBlocking { prefs.getLiveTvCatSortFor(key) } == "za" }
        val again = loaded()
        waitFor("hidden and sorted after a restart") { again.cats() == listOf("Alle", "Favoriten", "Sports", "News") }
        // The saved order includes the hidden group; saving switches the sort to CUSTOM, and the
        // visible list skips the hidden name.
        again.saveCategoryOrder(listOf("XXX Adult 18+", "News", "Sports"))
        waitFor("custom order") { again.uiState.value.catSort == LiveTvCatSort.CUSTOM && again.cats().drop(2) == listOf("News", "Sports") }
        again.toggleHiddenCategory("XXX Adult 18+")
        // Once unhidden, the group returns at its saved custom position, first.
        waitFor("shown again") { again.cats().drop(2) == listOf("XXX Adult 18+", "News", "Sports") }
    }

    @Test
    fun fullscreenZapsUpAndDownWithWrapAround() {
        val vm = loaded()
        val first = newsChannels(vm).first()
        vm.selectChannel(first)
        vm.enterFullscreen()
        // +1 moves from Solde News HD to the next channel, World Report.
        vm.fsSwitchChannel(1)
        waitFor("next channel") { vm.uiState.value.selectedChannel?.name == "World Report" }
        // The player URL follows the channel zapped to.
        assertEquals("$server/live/demo/demo123/102.ts", vm.uiState.value.playerUrl)
        vm.fsSwitchChannel(-1)
        waitFor("back") { vm.uiState.value.selectedChannel?.name == "Solde News HD" }
        // Going back past the first channel wraps to Hot Club 18+, a channel outside News, so
        // zapping runs over more than the News list.
        vm.fsSwitchChannel(-1)
        waitFor("wrapped to the last channel") { vm.uiState.value.selectedChannel?.name == "Hot Club 18+" }
        assertTrue(vm.uiState.value.isFullscreen)
    }

    @Test
    fun multiviewCellTakesASecondChannel() {
        val vm = loaded()
        val (one, two) = newsChannels(vm)
        vm.selectChannel(one)
        vm.startMultiview()
        // With the picker open for cell 1, the next pick fills that cell.
        vm.openMvPicker(1)
        vm.mvPickChannel(two)
        assertEquals(listOf(one, two, null, null), vm.uiState.value.mvChannels)
        assertEquals(1, vm.uiState.value.mvLastPickedSlot)
        vm.openMvPicker(2); vm.closeMvPicker()
        vm.mvPickChannel(one)   // with no picker open the first free cell takes it
        // Cell 2 is taken because cells 0 and 1 are already filled.
        assertEquals(one, vm.uiState.value.mvChannels[2])
        // Removing a channel empties its cell; the others do not shift.
        vm.mvRemoveChannel(0)
        assertEquals(null, vm.uiState.value.mvChannels[0])
    }

    @Test
    fun unreachableStreamShowsRetry() {
        val (activity, vm) = screen()
        // A channel id the panel has no stream for.
        vm.selectChannel(Channel(id = "999", name = "Gone", url = "$server/live/demo/demo123/999.ts"))
        waitFor("the player error", { vm.uiState.value }) { vm.uiState.value.playerError != null }
        // Both the English and the German label are accepted, since this test sets no language.
        waitFor("the retry button", { texts(activity) }) { "Retry" in texts(activity) || "Erneut versuchen" in texts(activity) }
        // Requests counted so far; the retry must add at least one more for this stream.
        val before = requests.count { it.contains("/999.ts") }
        vm.retryStream(vm.uiState.value.selectedChannel!!)
        waitFor("a new request") { requests.count { it.contains("/999.ts") } > before }
    }
}
