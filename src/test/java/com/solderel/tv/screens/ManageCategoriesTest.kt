/*
 * Drives ManageCategoriesScreen with a real LiveTVViewModel in one long flow: hiding a live
 * category under one playlist key, showing a custom movie order, hiding a movie and a series
 * category, and Show all clearing only the series tab. Movies and series are seeded into Room in
 * setUp under the keys the app derives; live channels are written only after the screen opens.
 * Interaction goes through semantics: focus a node, then press the remote's centre key.
 */
package com.solderel.tv.screens

import android.app.Application
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.StandIns
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.screens.livetv.LiveTVViewModel
import com.solderel.tv.screens.movies.Movie
import com.solderel.tv.screens.series.SeriesItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings → Manage categories: hide per playlist and tab, custom order, reset. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManageCategoriesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    // An Xtream playlist on a closed port: the categories come from Room only.
    private val pl = PlaylistData(id = "p1", type = "xtream", name = "Demo", xtreamServer = "http://127.0.0.1:1",
        xtreamUsername = "demo", xtreamPassword = "demo123")
    private val movieKey = "v2_x_http___127_0_0_1_1_demo"
    private val seriesKey = "sr_v1_http___127_0_0_1_1_demo"
    private lateinit var activity: ComponentActivity
    private lateinit var vm: LiveTVViewModel
    /**
     * Read only after setUp assigns vm; the !! fails if the view model builds no key for this
     * playlist.
     */
    private val liveKey get() = vm.buildLiveTvCacheKey(pl)!!

    @Before
    fun setUp() = runBlocking {
        prefs.clearAll()
        I18n.setLanguage("en")
        prefs.setPlaylist(pl)
        prefs.setAllPlaylists(listOf(pl))
        // The activity must be resumed before ViewModelProvider hands out the view model scoped to
        // it.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[LiveTVViewModel::class.java]
        // Two categories per tab, each holding one title, so every hide touches exactly one
        // category.
        AppRepos.movies(app).replacePlaylist(movieKey, listOf(Movie("1", "M1", "u1", category = "Action"), Movie("2", "M2", "u2", category = "Drama")))
        AppRepos.series(app).replacePlaylist(seriesKey, listOf(SeriesItem("1", "S1", category = "Crime"), SeriesItem("2", "S2", category = "Comedy")))
    }

    private fun open() {
        activity.setContent { ManageCategoriesScreen(viewModel = vm, onBack = {}) }
        // The live list is still empty, so this message shows once the screen has composed.
        waitForText("No categories.")
        StandIns.settle(1000)   // the screen's own read of Room and the view model is done
    }

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** The screen's nodes; laid out first, as the lazy rows are only measured when drawn. */
    private fun onScreen(): List<SemanticsNode> = root(activity.window.decorView)!!.let {
        // Layout runs first so the lazy rows exist before the tree is read.
        it.measureAndLayoutForTest(); nodes(it.semanticsOwner.unmergedRootSemanticsNode)
    }
    private fun texts() = onScreen().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    private fun waitForText(text: String) = StandIns.waitFor("\"$text\"") { text in texts() }

    /** Focuses the row or chip showing [text] and presses OK on the remote. */
    private fun select(text: String) {
        // The last matching node is the innermost focusable one holding the text; focus has to
        // settle before the centre key acts as OK on it.
        onScreen().last { n -> SemanticsActions.RequestFocus in n.config &&
                nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }
            .config[SemanticsActions.RequestFocus].action!!.invoke()
        StandIns.settle(200)
        StandIns.press(KeyEvent.KEYCODE_DPAD_CENTER)
        StandIns.settle(500)
    }

    // One flow: the Room singleton outlives Robolectric's per-test data folder, so a second
    // test in this class would read an empty database.
    @Test
    fun hideOrderAndResetCategoriesPerPlaylistAndTab() = runBlocking {
        // As MoviesViewModel.saveCategoryOrderBody stores a custom order: sort "CUSTOM".
        prefs.saveMovieCatOrder(listOf("Drama", "Action"), movieKey)
        // CUSTOM makes the stored order apply; by name, Action would come before Drama.
        prefs.saveMovieCatSortFor("CUSTOM", movieKey)
        // A first visit before Live TV: the live list fills once the view model has its categories.
        open()
        // Channels are written after the screen's first read, so refreshCatItemsFromRoom reloads
        // the view model's categories from Room.
        AppRepos.channels(app).replacePlaylist(liveKey, listOf(Channel("1", "One", "u1", group = "News"), Channel("2", "Two", "u2", group = "Sport")))
        vm.viewModelScope.launch { vm.refreshCatItemsFromRoom(liveKey) }
        waitForText("News")
        select("Sport")
        // The hide lands both in the view model state and in preferences under liveKey, while
        // another playlist key stays empty.
        StandIns.waitFor("live hidden") { vm.uiState.value.hiddenCategories == setOf("Sport") }
        assertEquals(setOf("Sport"), prefs.getHiddenLiveTvCategories(liveKey))
        assertEquals(emptySet<String>(), prefs.getHiddenLiveTvCategories("ltv_v1_other"))

        // Selecting the Movies chip switches the tab.
        select("Movies"); waitForText("Drama")
        // Filtering to the two labels keeps their on-screen order, so the custom order must beat
        // the alphabetical one.
        assertEquals(listOf("Drama", "Action"), texts().filter { it == "Action" || it == "Drama" })
        select("Drama")
        // The preference write lands after the click, so it is polled.
        StandIns.waitFor("movie hidden") { runBlocking { prefs.getHiddenMovieCategories(movieKey) } == setOf("Drama") }

        select("Series"); waitForText("Crime")
        select("Crime")
        StandIns.waitFor("series hidden") { runBlocking { prefs.getHiddenSeriesCategories(seriesKey) } == setOf("Crime") }
        // A hidden row carries the label "Hidden".
        assertTrue("Hidden" in texts())

        // The number in the label counts the tab's hidden categories, here one.
        select("Show all (1)")
        StandIns.waitFor("series cleared") { runBlocking { prefs.getHiddenSeriesCategories(seriesKey) }.isEmpty() }
        assertTrue("Show all (1)" !in texts())
        // Show all on the Series tab leaves the hidden movie category untouched.
        assertEquals(setOf("Drama"), prefs.getHiddenMovieCategories(movieKey))
    }
}
