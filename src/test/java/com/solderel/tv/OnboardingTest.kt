/*
 * Runs the onboarding flows end to end under Robolectric. Each test drives the real MainActivity
 * with D-pad key presses through StandIns, then checks both the text on screen and what
 * AppPreferences has stored. Every test starts from cleared preferences and a fresh ANDROID_ID, so
 * the backend sees a new device each time. The helpers seed preferences to skip the language and
 * theme steps. Results are compared against what the panel server itself returns.
 * StandIns.launch() closes any running activity first, so calling start() twice in one test acts
 * as an app restart.
 */
package com.solderel.tv

import android.app.Application
import android.provider.Settings
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.solderel.tv.StandIns.press
import com.solderel.tv.StandIns.settle
import com.solderel.tv.StandIns.texts
import com.solderel.tv.StandIns.type
import com.solderel.tv.StandIns.waitFor
import com.solderel.tv.StandIns.waitForText
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The onboarding jobs, each through the screens as AppNavigation joins them, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class OnboardingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    /**
     * This getter reads the preference on every use. The !! means tests may only read mac after
     * the app has stored a device MAC, which here happens only after start() and a wait.
     */
    private val mac get() = runBlocking { prefs.getDeviceMac() }!!

    @Before
    fun freshInstall() {
        // Clears all stored settings, so earlier tests in the same JVM leave nothing behind.
        runBlocking { prefs.clearAll() }
        // Reading panel initialises StandIns. That starts the backend and panel servers and sets
        // the system properties before the app reads them.
        StandIns.panel
        // Each test is its own device at the backend.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%08x".format(System.nanoTime()))
    }

    /**
     * A second call in the same test closes the previous activity and starts a new one, as a
     * relaunch would.
     */
    private fun start() = StandIns.launch()

    /**
     * Marks language and theme as done, so start() skips those screens. profilesMode is saved only
     * when one is given.
     */
    private fun onboarded(profilesMode: String? = null) = runBlocking {
        prefs.saveLanguage("en"); prefs.setThemeDone(true)
        profilesMode?.let { prefs.setProfilesMode(it) }
    }

    /**
     * The credentials the panel accepts, the same account StandIns.xtream describes.
     */
    private val demo get() = PlaylistData(type = "xtream", xtreamServer = StandIns.panel, xtreamUsername = "demo", xtreamPassword = "demo123")

    /** How many entries the panel lists for an action, as the app should count them. */
    private fun panelCount(action: String) =
        Regex("\"name\"").findAll(StandIns.call("${StandIns.panel}/player_api.php?username=demo&password=demo123&action=$action")).count()

    @Test
    fun freshInstallAsksLanguageAndThemeOnceThenShowsThePairingQr() {
        start()
        waitForText("Sprache wählen · Dil Seç · Select Language")
        press(KEYCODE_DPAD_LEFT)            // Türkçe → English
        press(KEYCODE_DPAD_CENTER)
        waitForText(I18n.tFor("en", "theme.continue"))
        press(KEYCODE_DPAD_RIGHT)           // the dark card
        press(KEYCODE_DPAD_CENTER)
        press(KEYCODE_DPAD_DOWN)            // continue
        press(KEYCODE_DPAD_CENTER)
        waitForText("Scan to pair")
        // The pairing screen must show the device MAC among its texts.
        assertTrue(mac in texts())
        runBlocking {
            assertEquals("en", prefs.languageFlow.first())
            assertTrue(prefs.themeAskedFlow.first())
            assertTrue(prefs.isDarkMode())
        }
        // The next start goes straight to pairing.
        start()
        waitForText("Scan to pair")
    }

    @Test
    fun aPlaylistHandedToTheDeviceByTheBackendIsAccepted() {
        onboarded()
        start()
        waitForText("Scan to pair")
        // Plays the phone side of pairing. The app picks up the playlist from the backend and
        // moves on to the profile question.
        StandIns.assign(mac)
        waitForText(I18n.tFor("en", "profileAsk.yes"))
        val saved = runBlocking { prefs.getPlaylist() }!!
        assertEquals("demo" to StandIns.panel, saved.xtreamUsername to saved.xtreamServer)
        // Exactly one playlist is kept after the assignment.
        assertEquals(1, runBlocking { prefs.getAllPlaylists() }.size)
    }

    @Test
    fun aPlaylistTypedIntoTheManualFormIsCheckedByTheServer() {
        onboarded()
        // OK starts typing into the focused field, Back ends it (as the remote's keys do).
        fun field(text: String) { press(KEYCODE_DPAD_CENTER); assertTrue("typing $text", type(text)); settle(300); press(KEYCODE_BACK) }
        // Each call restarts the app, so the second attempt begins on an empty form. The key path
        // expects name and server side by side, username and password below them, and the submit
        // button under those.
        fun typeForm(password: String) {
            start()
            waitFor("the name field's focus") { I18n.tFor("en", "amazon.onboarding.field.name.hint") in StandIns.focused() }
            field("Panel")
            press(KEYCODE_DPAD_RIGHT); field(StandIns.panel)
            press(KEYCODE_DPAD_DOWN); press(KEYCODE_DPAD_LEFT); field("demo")
            press(KEYCODE_DPAD_RIGHT); field(password)
            press(KEYCODE_DPAD_DOWN); press(KEYCODE_DPAD_CENTER)
        }
        typeForm("wrong")
        waitFor("the panel's refusal") { texts().any { "refused" in it } }
        // After the refusal, no playlist is stored.
        assertEquals(null, runBlocking { prefs.getPlaylist() })

        typeForm("demo123")
        waitForText(I18n.tFor("en", "profileAsk.yes"))
        assertEquals("demo123", runBlocking { prefs.getPlaylist() }!!.xtreamPassword)
    }

    @Test
    fun profileQuestionThenLoadingImportsCountsAndTheNextStartGoesStraightHome() {
        onboarded()
        // Seeding the playlist makes start() skip pairing and open the profile question.
        runBlocking { prefs.setAllPlaylists(listOf(demo)); prefs.setPlaylist(demo) }
        start()
        waitForText(I18n.tFor("en", "profileAsk.no"))
        // Moving down and confirming declines profiles, which stores the mode "skipped" checked
        // below.
        press(KEYCODE_DPAD_DOWN)
        press(KEYCODE_DPAD_CENTER)
        waitForText("Home")
        val counts = runBlocking { prefs.loadCountCache("demo") }
        // The counts cached under "demo" must match how many names each panel action lists, with
        // expiry null. For example, a panel listing 3 live streams gives "channels":3.
        assertEquals("{\"channels\":${panelCount("get_live_streams")},\"movies\":${panelCount("get_vod_streams")}," +
            "\"series\":${panelCount("get_series")},\"expiry\":null}", counts)
        assertEquals("skipped", runBlocking { prefs.profilesModeFlow.first() })

        // With profiles mode set, the restart goes straight to Home without asking again.
        start()
        waitForText("Home")
        assertFalse(I18n.tFor("en", "profileAsk.no") in texts())
    }

    @Test
    fun aPushMessageShowsItsDialogAndItsTokenReachesTheBackend() {
        onboarded(profilesMode = "skipped")
        // The playlist, account info and profiles mode let start() land directly on Home.
        runBlocking { prefs.setPlaylist(demo); prefs.saveAccountInfo("demo", "{\"channels\":1}") }
        start()
        waitForText("Home")
        // The service is built outside the app and attached to the application context, so its
        // handlers are called directly.
        val fcm = StandIns.pushService()
        fcm.onMessageReceived(RemoteMessage.Builder("tv").addData("title", "Wartung").addData("body", "Heute 22 Uhr").build())
        waitForText("Heute 22 Uhr")
        assertTrue("Wartung" in texts())
        press(KEYCODE_DPAD_CENTER)          // OK
        waitFor("the dialog to close") { "Wartung" !in texts() }

        // A new token must reach the backend, which then lists it under /admin/devices.
        fcm.onNewToken("token-42")
        waitFor("the token at the backend") { "token-42" in StandIns.call("${StandIns.backend}/admin/devices") }
    }
}
