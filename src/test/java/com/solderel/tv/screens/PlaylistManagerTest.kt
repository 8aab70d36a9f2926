/*
 * Calls the playlist manager's top-level save, delete and activate functions directly, with no
 * composition. Each function receives hand-made mutable states that copy PlaylistManagerScreen's
 * own. Every test starts from preferences that hold one xtream playlist "p1" on StandIns.panel,
 * activated in setUp. A test runs one function, then checks both the stored preferences and the
 * states the function left behind. The changed counter records calls to the callback that each
 * function receives.
 */
package com.solderel.tv.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.StandIns
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.AppRepos
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playlist manager's jobs through its own save / delete / activate functions, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlaylistManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(context)
    private val panel = StandIns.panel
    /**
     * The playlist every test starts with; tests compare against it to show it was left untouched.
     */
    private val first = PlaylistData(id = "p1", type = "xtream", name = "First", xtreamServer = panel, xtreamUsername = "demo", xtreamPassword = "demo123")

    // The screen's state, as PlaylistManagerScreen holds it.
    private val playlists = mutableStateOf(listOf(first))
    /**
     * Starts as "p1", matching the playlist setUp activates.
     */
    private val activeId = mutableStateOf<String?>("p1")
    private val selectedId = mutableStateOf<String?>(null)
    private val confirmDeleteId = mutableStateOf<String?>(null)
    private val editingId = mutableStateOf<String?>(null)
    /**
     * Starts true, as if the add form were open: a successful save must close it and a rejected
     * one must leave it open.
     */
    private val showAdd = mutableStateOf(true)
    private val addMethod = mutableStateOf("m3u")
    private val addStep = mutableStateOf("method")
    private val xtName = mutableStateOf(""); private val xtServer = mutableStateOf("")
    private val xtUser = mutableStateOf(""); private val xtPass = mutableStateOf("")
    private val m3uName = mutableStateOf(""); private val m3uUrl = mutableStateOf("")
    private val testResult = mutableStateOf<String?>(null)
    private val testError = mutableStateOf<String?>(null)
    /**
     * Starts true, as if mid-save; a rejected save must turn it off.
     */
    private val saving = mutableStateOf(true)
    private val qrStatus = mutableStateOf<String?>(null)
    /**
     * Incremented by the callback each function receives, so it counts calls.
     */
    private var changed = 0

    @Before
    fun setUp() = runBlocking {
        // Cleared store with only the first playlist, activated through plActivate so it is the
        // stored active one.
        prefs.clearAll()
        prefs.setAllPlaylists(listOf(first))
        plActivate(first, listOf(first), prefs)
    }

    /**
     * The argument order follows savePlaylist's parameters; the callback increments changed.
     */
    private suspend fun saveM3u() = savePlaylist(prefs, context, { changed++ }, m3uUrl, m3uName, editingId, playlists,
        activeId, testResult, addStep, showAdd, addMethod, xtName, xtServer, xtUser, xtPass, testError, saving, qrStatus)

    @Test
    fun addingAnM3uUrlStoresAndActivatesIt() = runBlocking {
        // The URL carries the panel credentials as query parameters.
        m3uName.value = "Demo M3U"; m3uUrl.value = "$panel/playlist.m3u?username=demo&password=demo123"
        saveM3u()
        // The new entry is appended after the first one, at index 1.
        val added = prefs.getAllPlaylists()[1]
        assertEquals("Demo M3U" to "m3u", added.name to added.type)
        assertEquals(added, prefs.getPlaylist())
        // Adding makes the new playlist active: the stored index moves to 1 and the callback runs
        // once.
        assertEquals(1, prefs.getActivePlaylistIndex())
        assertEquals(1, changed)
        assertFalse(showAdd.value)
    }

    @Test
    fun addingAnXtreamLoginStoresItWithTheCleanedServer() = runBlocking {
        xtName.value = "Panel"; xtServer.value = " ${panel.removePrefix("http://")}/ "; xtUser.value = "demo"; xtPass.value = "demo123"
        xtreamPlaylistSaveAction(prefs, context, { changed++ }, xtServer, xtName, xtUser, xtPass, editingId, playlists,
            activeId, testResult, addStep, showAdd, addMethod, m3uName, m3uUrl, testError, saving, qrStatus)
        val added = prefs.getAllPlaylists()[1]
        assertEquals(listOf("xtream", panel, "demo"), listOf(added.type, added.xtreamServer, added.xtreamUsername))
        // The active id follows the id generated for the new entry.
        assertEquals(added.id, activeId.value)
        assertEquals(added, prefs.getPlaylist())
    }

    @Test
    fun editingAnInactivePlaylistChangesItButNotTheActiveOne() = runBlocking {
        // p2 is an M3U entry; the edit gives it a get.php URL with username and password.
        val m3u = PlaylistData(id = "p2", type = "m3u", name = "Old", url = "$panel/old.m3u")
        playlists.value = listOf(first, m3u); prefs.setAllPlaylists(playlists.value)
        editingId.value = "p2"; m3uName.value = "New"; m3uUrl.value = "$panel/get.php?username=demo&password=demo123"
        saveM3u()
        val edited = prefs.getAllPlaylists()[1]
        // The edited entry keeps its id, and its xtream server and username are taken from the
        // get.php URL.
        assertEquals(listOf("p2", "New", panel, "demo"), listOf(edited.id, edited.name, edited.xtreamServer, edited.xtreamUsername))
        // Editing an entry that is not active leaves the stored active playlist alone and never
        // calls the callback.
        assertEquals(first, prefs.getPlaylist())
        assertEquals(0, changed)
    }

    @Test
    fun deletingPurgesItsRowsTellsTheBackendAndKeepsTheActiveOne() = runBlocking {
        val mac = "AA:BB:CC:00:00:01"
        // Assigns the identifier on the backend; its status endpoint is read after the delete.
        StandIns.assign(mac)
        val gone = PlaylistData(id = "p0", type = "xtream", name = "Gone", xtreamServer = panel, xtreamUsername = "demo2", xtreamPassword = "x")
        val key = "ltv_v1_${panel}_demo2".replace(Regex("[^a-zA-Z0-9_]"), "_").take(60)
        // One channel row under that key, so the purge has something to remove.
        AppRepos.channels(context).replacePlaylist(key, listOf(Channel(id = "1", name = "One", url = "$panel/live/1.ts", group = "1", epgId = null)))
        // The entry to delete sits before the active one at index 1, so removing it must shift the
        // active index down to 0.
        playlists.value = listOf(gone, first); prefs.setAllPlaylists(playlists.value); prefs.setActivePlaylistIndex(1)

        deletePlaylist(gone, prefs, context, { changed++ }, FocusRequester(), playlists, confirmDeleteId, selectedId, showAdd,
            addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass, m3uName, m3uUrl, testResult, testError,
            saving, qrStatus, mutableStateOf(mac), activeId)

        assertEquals(0, AppRepos.channels(context).count(key))
        assertEquals(listOf(first), prefs.getAllPlaylists())
        assertEquals(0, prefs.getActivePlaylistIndex())
        // After the delete, the backend's status for the device must report no playlist.
        assertTrue(StandIns.call("${StandIns.backend}/api/tv/status/$mac").contains("\"playlist\":null"))
        assertEquals(1, changed)
    }

    @Test
    fun activatingMakesItTheStoredActivePlaylist() = runBlocking {
        val second = PlaylistData(id = "p2", type = "m3u", name = "Second", url = "$panel/playlist.m3u?username=demo&password=demo123")
        playlists.value = listOf(first, second); prefs.setAllPlaylists(playlists.value)
        // coroutineScope waits for the job launched in this scope, so the assertions see its
        // finished writes.
        coroutineScope { launchPlaylistActivation(this, second, prefs, { changed++ }, playlists, activeId, selectedId) }
        // Activation replaces the active set with index 1 alone instead of adding to it.
        assertEquals(listOf(1), prefs.getActivePlaylists())
        assertEquals(1, prefs.getActivePlaylistIndex())
        assertEquals(second, prefs.getPlaylist())
        assertEquals("p2" to 1, activeId.value to changed)
    }

    @Test
    fun wrongPanelPasswordAndInvalidUrlAreRejectedWithTheirMessage() = runBlocking {
        // The panel refuses the wrong password; the save reports the HTTP 401 as a connection
        // failure, with the exception class in brackets.
        m3uUrl.value = "$panel/playlist.m3u?username=demo&password=wrong"
        saveM3u()
        assertEquals("${I18n.t("pl_connection_failed")}: [IOException] HTTP 401", testError.value)
        // Only the prefix is compared for a string that is not a URL, since the exception's own
        // message follows it.
        m3uUrl.value = "not a url"
        saveM3u()
        assertTrue(testError.value!!.startsWith("${I18n.t("pl_connection_failed")}: [IllegalArgumentException]"))
        // The xtream path reports a wrong password with the credentials message instead of the raw
        // HTTP error.
        xtServer.value = panel; xtUser.value = "demo"; xtPass.value = "wrong"
        xtreamPlaylistSaveAction(prefs, context, { changed++ }, xtServer, xtName, xtUser, xtPass, editingId, playlists,
            activeId, testResult, addStep, showAdd, addMethod, m3uName, m3uUrl, testError, saving, qrStatus)
        assertEquals(I18n.t("pl_wrong_credentials"), testError.value)
        // None of the three failed saves stored anything, closed the form, left saving on or set a
        // test result.
        assertEquals(listOf(first), prefs.getAllPlaylists())
        assertTrue(showAdd.value)
        assertFalse(saving.value)
        assertNull(testResult.value)
    }
}
