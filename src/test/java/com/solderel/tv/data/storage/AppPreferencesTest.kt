/*
 * Tests AppPreferences on Robolectric's application context: values written by one setter are read
 * back through differently named getters and flows, favourites are kept per profile and hidden
 * categories per playlist, the EPG shift is capped, and clearAll resets everything except the
 * installed flag. Three of the four tests begin with clearAll so values from an earlier test
 * cannot leak in.
 */
package com.solderel.tv.data.storage

import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.model.PlaylistData
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext<android.app.Application>())

    @Test
    fun settingWrittenUnderOneNameIsReadUnderItsOtherNames() = runBlocking {
        prefs.clearAll()
        prefs.setThemeDone(true)
        prefs.saveLanguage("tr")
        prefs.setDarkTheme(false)
        prefs.setProfileEnabled(true)
        prefs.setHasAskedProfile(true)
        prefs.saveAccountInfo("user1", "{\"channels\":3}")
        val pl = PlaylistData(type = "m3u", url = "http://127.0.0.1/a.m3u")
        prefs.savePlaylists(listOf(pl, pl.copy(url = "http://127.0.0.1/b.m3u")), 1)
        // savePlaylist after savePlaylists leaves two playlists and active index 1, yet
        // loadPlaylistData returns pl, so it sets the current playlist without touching the list
        // or the index.
        prefs.savePlaylist(pl)

        assertTrue(prefs.themeAskedFlow.first())
        assertEquals("tr", prefs.languageFlow.first())
        assertEquals(false, prefs.isDarkMode())
        // The boolean profile setting is read back as the string "enabled".
        assertEquals("enabled", prefs.profilesModeFlow.first())
        assertEquals("{\"channels\":3}", prefs.loadCountCache("user1"))
        // The account JSON saved for "user1" is returned unchanged by both cache getters.
        assertEquals("{\"channels\":3}", prefs.getHomeCounts("user1"))
        assertEquals(1, prefs.getActivePlaylistIndex())
        assertEquals(2, prefs.getAllPlaylists().size)
        assertEquals(pl, prefs.loadPlaylistData())
        assertEquals(pl, prefs.playlistFlow.first())
    }

    @Test
    fun profileSwitchUpdatesCurrentProfileAndPerProfileKeys() = runBlocking {
        prefs.clearAll()
        prefs.setFavorites(setOf("ch1"))
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // waiting on profileChanged when setActiveProfileId emits.
        val event = async(start = CoroutineStart.UNDISPATCHED) { ProfileEvents.profileChanged.first() }
        prefs.setActiveProfileId("profile_7")
        assertEquals("profile_7", event.await())
        assertEquals("profile_7", currentProfileId)
        // Favourites are stored per profile: profile_7 has none, and switching back to "default"
        // shows "ch1" again, so the earlier setFavorites wrote to the default profile.
        assertEquals(emptySet<String>(), prefs.getFavorites())
        prefs.setActiveProfileId("default")
        assertEquals(setOf("ch1"), prefs.getFavorites())
    }

    @Test
    fun epgShiftIsClampedAndHiddenCategoriesArePerPlaylist() = runBlocking {
        prefs.clearAll()
        // This asks for 900 minutes more than the current shift; the flow reports 720, the cap.
        prefs.setEpgShiftMinutes(prefs.getEpgShiftMinutes() + 900)
        assertEquals(720, prefs.epgShiftFlow.first())
        prefs.toggleHiddenCategory("News", "pl1")
        assertEquals(setOf("News"), prefs.getHiddenLiveTvCategories("pl1"))
        assertEquals(emptySet<String>(), prefs.getHiddenLiveTvCategories("pl2"))
        // A second toggle of the same name removes it again.
        prefs.toggleHiddenCategory("News", "pl1")
        assertEquals(emptySet<String>(), prefs.getHiddenLiveTvCategories("pl1"))
    }

    @Test
    fun clearAllKeepsTheInstalledFlag() = runBlocking {
        prefs.markAppInstalled()
        prefs.setIsPaid(true)
        // clearAll resets the paid flag to false but keeps the installed mark.
        prefs.clearAll()
        assertTrue(prefs.isAppInstalled())
        assertEquals(false, prefs.getIsPaid())
    }
}
