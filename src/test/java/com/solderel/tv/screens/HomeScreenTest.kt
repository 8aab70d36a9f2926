/*
 * Drives HomeScreen and LoadingScreen inside a bare ComponentActivity under Robolectric, reading
 * and clicking through the Compose semantics tree instead of a compose test rule. activity()
 * records its controller so tearDown can pause, stop and destroy it and then drain the main
 * looper. setUp clears preferences, sets English so the labels match, and stores two playlists.
 * The node helpers search every window's Compose root, so the chat dialog is found as well as the
 * main content.
 */
package com.solderel.tv.screens

import android.app.Application
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.solderel.tv.StandIns
import com.solderel.tv.StandIns.waitFor
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.SavedTeam
import com.solderel.tv.lib.TeamLogoStore
import com.solderel.tv.screens.movies.Movie
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The Home jobs: tiles, counts, the switcher's merge choice, and the AI chat over the catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class HomeScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    /**
     * Port 1 on loopback is used as a server address where nothing is expected to answer, so
     * screens that reach for the network fall back to saved data.
     */
    private val demo = PlaylistData(id = "p1", type = "xtream", name = "Demo", xtreamServer = "http://127.0.0.1:1", xtreamUsername = "demo", xtreamPassword = "demo123")
    private val second = demo.copy(id = "p2", name = "Second", xtreamUsername = "other")
    private var controller: ActivityController<ComponentActivity>? = null
    /**
     * setup() takes the activity through create, start and resume before content is set.
     */
    private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()

    @Before
    fun setUp() = runBlocking {
        prefs.clearAll()
        I18n.setLanguage("en")
        prefs.setAllPlaylists(listOf(demo, second))
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // Callbacks posted while the activity is destroyed run here instead of in the next test.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun homeShowsSavedCountsAndEachTileOpensItsDestination() {
        // The counts are saved under the user name "demo", the same user as the active playlist,
        // and the screen must show them without any network call.
        runBlocking { prefs.saveAccountInfo("demo", """{"channels":120,"movies":345,"series":67,"expiry":null}""") }
        val opened = mutableListOf<String>()
        val activity = activity()
        activity.setContent { HomeScreen(onItemActivated = { opened += it }, onShowLoading = {}, onReconfigure = {}, onProfilesClick = null, openAiChatImmediately = false) }
        waitFor("the counts") { texts(activity).containsAll(listOf("120", "345", "67")) }
        // Each tile must pass its destination to onItemActivated; Edit carries the active
        // playlist's id, "p1".
        for ((tile, dest) in listOf("Live TV" to "livetv", "Movies" to "movies", "Series" to "series", "TV Guide" to "tvguide",
                "Settings" to "settings", "Edit" to "edit_playlist:p1", "PRO" to "paywall")) {
            click(activity, tile)
            assertEquals(dest, opened.last())
        }
    }

    @Test
    fun chosenTeamLogoShowsInTheHeaderWhileLogoIsOn() {
        runBlocking { TeamLogoStore.setTeam(app, SavedTeam(id = "132", name = "Bayern Munich", logo = "http://127.0.0.1:1/132.png")) }
        val activity = activity()
        activity.setContent { HomeScreen(onItemActivated = {}, onShowLoading = {}, onReconfigure = {}, onProfilesClick = null, openAiChatImmediately = false) }
        // The same check serves both waits: a node whose content description is the saved team's
        // name.
        val logo = { allNodes(activity).any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Bayern Munich") } }
        waitFor("the logo", logo)
        // After the first wait the logo is on, so this toggle switches it off.
        runBlocking { TeamLogoStore.toggleShow(app) }   // Logo: Off
        waitFor("the logo gone") { !logo() }
    }

    @Test
    fun mergeChoiceReachesTheCatalogueThroughTheMergeSignal() = runBlocking {
        // The collector subscribes before activateHomePlaylists emits; withTimeout fails the test
        // after 5 s if no merge signal comes.
        val signal = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { AppPreferences.activeMergeSignal.first() } }
        // With the chosen order 1, 0, Second comes first, so the active index becomes 1 and
        // getPlaylist returns Second.
        activateHomePlaylists(prefs, listOf(demo, second), listOf(1, 0))
        signal.await()
        assertEquals(listOf(1, 0), prefs.getActivePlaylists())
        assertEquals(1, prefs.getActivePlaylistIndex())
        assertEquals("Second", prefs.getPlaylist()?.name)
    }

    @Test
    fun chatQueryListsMatchingMoviesAndOpensOne() {
        StandIns.backend   // the backend setting points at the stand-in before ApiClient is built
        // The file name uses the same key scheme as the movie tables, so the chat reads these two
        // movies as demo's catalogue.
        val key = "v2_x_${demo.xtreamServer}_${demo.xtreamUsername}".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
        app.filesDir.resolve("mv_$key.json").writeText(Gson().toJson(listOf(
            Movie(id = "11", name = "Die Hard", url = "u11", poster = "p11", category = "Action"),
            Movie(id = "12", name = "Notting Hill", url = "u12", poster = "p12", category = "Romance"))))
        val opened = mutableListOf<String>()
        val activity = activity()
        activity.setContent { HomeScreen(onItemActivated = { opened += it }, onShowLoading = {}, onReconfigure = {}, onProfilesClick = null, openAiChatImmediately = true) }
        waitFor("the chat") { "Send" in texts(activity) }
        // The question is typed through the first node offering SetText, the chat's input field.
        allNodes(activity).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("action movies"))
        click(activity, "Send")
        waitFor("the question in the chat list") { "action movies" in texts(activity) }

        // The UI path only shows the question in the list; the reply is checked by calling
        // askMagicChat directly. Die Hard is the only Action movie, so Notting Hill is left out.
        val reply = runBlocking { askMagicChat(app, "action movies", "a1") }
        assertEquals("movie", reply.intent)
        assertEquals(listOf("Die Hard"), reply.results.map { it.name })
        // onMessageClick builds the result's click handler; invoking it opens "ai_movies" and puts
        // the movie in PendingPlayCache.
        onMessageClick({}, {}, androidx.compose.runtime.mutableStateOf(""), androidx.compose.runtime.mutableStateOf(false)) { opened += it }(reply.results.single())
        assertEquals(listOf("ai_movies"), opened)
        assertEquals("u11", PendingPlayCache.movie?.url)
        StandIns.press(KeyEvent.KEYCODE_BACK)
        // Back must close the chat dialog, so its Send button leaves the screen.
        waitFor("Back to close the chat") { "Send" !in texts(activity) }
    }

    @Test
    fun chatFindsSeriesAndChannelsOnAFreshInstallAndListsAllWithoutSearchWords() = runBlocking {
        prefs.setAllPlaylists(listOf(demo.copy(xtreamServer = StandIns.panel)))   // Room holds none of them yet
        assertEquals(listOf("Harbor Lights"), searchCatalogue(app, "series", listOf("harbor")).map { it.name })
        // An empty word list returns every live channel, all 10.
        assertEquals(10, searchCatalogue(app, "live", emptyList()).size)
    }

    @Test
    fun refreshLoadsEachChosenPlaylist() {
        val panel = StandIns.panel
        runBlocking {
            prefs.setAllPlaylists(listOf(demo.copy(xtreamServer = panel), second.copy(xtreamServer = panel, xtreamUsername = "trial", xtreamPassword = "trial123")))
            prefs.setActivePlaylists(listOf(0, 1))
        }
        var done = false
        // forceRefresh makes LoadingScreen reload the active playlists even with data present.
        activity().setContent { LoadingScreen(forceRefresh = true, onDone = { done = true }) }
        waitFor("Loading to finish") { done }
        // Account info for both user names proves that each active playlist was loaded, not only
        // the first.
        assertTrue(runBlocking { prefs.getAccountInfo("demo") != null && prefs.getAccountInfo("trial") != null })
    }

    /**
     * Flattens depth-first, each parent before its children.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    // The chat is a dialog window; measured first, as Robolectric lays out no dialog frame and a lazy list composes its rows only when measured.
    private fun allNodes(a: ComponentActivity) = StandIns.windows().mapNotNull { findRoot(it) }
        .flatMap { it.measureAndLayoutForTest(); nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    /**
     * Searches a window's view tree depth-first and returns the first Compose root found.
     */
    private fun findRoot(v: android.view.View): androidx.compose.ui.node.RootForTest? = v as? androidx.compose.ui.node.RootForTest
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }
    /**
     * Unmerged nodes are read, so each label shows as its own entry instead of being joined with
     * its parent's.
     */
    private fun texts(a: ComponentActivity) = allNodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the innermost clickable node holding [text]. */
    private fun click(a: ComponentActivity, text: String) {
        // Every clickable node whose subtree holds the text passes the filter; since nodes lists
        // parents first, last picks the innermost one, such as a tile inside a clickable row. The
        // settle lets the click's effects run.
        val node = allNodes(a).filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }.last()
        node.config[SemanticsActions.OnClick].action!!.invoke()
        StandIns.settle(200)
    }
}
