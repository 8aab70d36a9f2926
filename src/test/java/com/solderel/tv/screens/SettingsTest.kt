/*
 * Tests the Settings jobs in Robolectric activities with native graphics, against the backend at
 * StandIns.backend. show() composes any content in a new activity and records its controller, so
 * tearDown can close every one of them. settings() renders SettingsScreen with callbacks that only
 * record the reset, the edited profiles and the theme choices. Tests click semantics nodes
 * gathered from all windows, so nodes in separate windows such as dialogs are found too. They also
 * send remote key presses through StandIns.press. setUp gives each test cleared preferences
 * holding English, a fixed device identifier and one M3U playlist named Demo.
 */
package com.solderel.tv.screens

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.solderel.tv.StandIns
import com.solderel.tv.StandIns.waitFor
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileStorage
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.TeamLogoStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Settings jobs: language, clear data, profiles, team logo, feedback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    /**
     * Set by onReset; the clear-data test waits for it.
     */
    private var reset = false
    /**
     * Profiles passed to onEditProfile, in click order.
     */
    private val edited = mutableListOf<TvProfile>()
    /**
     * Every value passed to onThemeChange, in order.
     */
    private val themes = mutableListOf<Boolean>()

    @Before
    fun setUp() = runBlocking {
        prefs.clearAll()
        // Both the I18n language and the stored language are set: tests match English text, and
        // the language test reads the stored value back.
        I18n.setLanguage("en")
        prefs.setLanguage("en")
        // The feedback test expects this identifier in the stored feedback.
        prefs.setDeviceMac("AA:BB:CC:00:11:22")
        // The feedback test expects this playlist's name, Demo, in the stored feedback.
        prefs.setAllPlaylists(listOf(PlaylistData(id = "p1", type = "m3u", url = "http://127.0.0.1:1/a.m3u", name = "Demo")))
    }

    /**
     * Every controller show() builds; tearDown closes all of them.
     */
    private val controllers = mutableListOf<ActivityController<ComponentActivity>>()

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        // Runs whatever the teardown queued on the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() brings the activity to resumed before the content is set.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controllers += it }.get().apply { setContent(content = content) }

    private fun settings() = show {
        SettingsScreen(onBack = {}, onOpenPlaylists = {}, onClearCache = {}, onReset = { reset = true }, onOpenProfiles = {},
            onAddProfile = {}, onEditProfile = { edited += it }, onProfilesModeChanged = {}, onTeamLogos = {},
            onParentalControl = {}, onManageCategories = {}, onThemeChange = { themes += it })
    }

    @Test
    fun languageChangeReTextsTheScreen() {
        settings()
        StandIns.waitForText("Language")
        click("Language")
        // en → tr → de, then OK.
        for (k in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)) {
            // Each key gets both looper settling and a real 200 ms pause, so the picker has moved
            // before the next press.
            StandIns.press(k); StandIns.settle(200); Thread.sleep(200)
        }
        StandIns.waitForText("Sprache")
        assertTrue("Einstellungen" in StandIns.texts())
        // The choice must reach storage, not only the text on screen.
        assertEquals("de", runBlocking { prefs.getLanguage() })
    }

    @Test
    fun clearDataKeepsLanguageAndThemeAndReturnsToOnboarding() {
        // Light mode is set beforehand, so the check below shows that the stored theme flag
        // survives the clear.
        runBlocking { prefs.setDarkMode(false) }
        settings()
        downTo("Clear all data")
        click("Clear all data")
        click("Clear all data")   // the dialog's confirm button
        waitFor("the reset") { reset }
        runBlocking {
            // Playlists and the device identifier are wiped, while the language and the dark-mode
            // flag keep their values.
            assertEquals(emptyList<PlaylistData>(), prefs.getAllPlaylists())
            assertNull(prefs.getDeviceMac())
            assertEquals("en", prefs.getLanguage())
            assertEquals(false, prefs.isDarkMode())
        }
    }

    @Test
    fun themeTileSwitchesTheThemeAtOnceAndStoresIt() {
        settings()
        StandIns.waitForText("Dark")
        click("Dark")
        assertEquals(listOf(false), themes)   // MainActivity's in-session theme
        // The callback has already run by this point; the stored flag is polled because it is
        // written later.
        waitFor("the stored flag") { runBlocking { prefs.isDarkMode() } == false }
    }

    @Test
    fun profileIsEditedItsAvatarChangedAndAnotherDeleted() {
        val storage = ProfileStorage(app)
        // Two profiles are created directly in storage, with profiles mode enabled and Anna
        // active, before the screen opens.
        val (anna, ben) = runBlocking {
            val a = storage.createProfile("Anna", "av_01", "en")
            val b = storage.createProfile("Ben", "av_02", "en")
            prefs.setProfilesMode("enabled")
            prefs.setActiveProfileId(a.id)
            a to b
        }
        settings()
        StandIns.waitForText("Ben")
        // Index 0 is the first Edit button in tree order, Anna's.
        click("Edit", index = 0)
        assertEquals(listOf("Anna"), edited.map { it.name })
        // The screen also records the edited profile's id in settingsLastEditedProfileId.
        assertEquals(anna.id, settingsLastEditedProfileId)

        val profiles = mutableStateOf(emptyList<TvProfile>())
        // Runs the avatar-save step directly with an empty profiles state; after run() the state
        // holds the reloaded list.
        runBlocking { SaveAvatarAndReloadProfiles(storage, anna.id, "av_07", prefs, profiles, mutableStateOf(anna.id)).run() }
        assertEquals("av_07", profiles.value.first { it.id == anna.id }.avatarId)

        // Index 1 is the second Delete button, Ben's.
        click("Delete", index = 1)
        // The confirmation dialog names the profile it will delete.
        StandIns.waitForText("Delete profile \"Ben\"?")
        click("Delete")   // confirm
        waitFor("Ben gone") { "Ben" !in StandIns.texts() }
        // Only Anna is left in storage, by name and by id.
        assertEquals(listOf("Anna"), runBlocking { prefs.getProfiles() }.map { it.name })
        assertTrue(ben.id !in runBlocking { prefs.getProfiles() }.map { it.id })
    }

    @Test
    fun chosenTeamLogoAndWatermarkSurviveARestart() {
        val backend = StandIns.backend
        show { TeamLogoSettingsScreen(onBack = {}) }
        StandIns.waitForText("Search")
        // The first node that offers SetText is taken as the search field.
        val field = allNodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("bayern"))
        click("Search")
        StandIns.waitForText("Bayern Munich")
        click("Bayern Munich")
        StandIns.waitForText("Saved")
        // The 50% option sets the opacity held in TeamLogoStore.watermarkOpacityState.
        click("50%")
        waitFor("opacity") { TeamLogoStore.watermarkOpacityState.value == 50 }

        // A restart starts from empty state; Home loads the store at start.
        for (f in listOf("_team" to null, "_showWatermark" to false, "_watermarkOpacity" to 10)) {
            // Resets each private state flow in TeamLogoStore by reflection: no team, watermark
            // hidden, opacity 10. Any saved values seen afterwards can then only come from load().
            // The cast is unchecked because generic type arguments are erased at run time.
            @Suppress("UNCHECKED_CAST")
            (TeamLogoStore::class.java.getDeclaredField(f.first).apply { isAccessible = true }.get(TeamLogoStore) as MutableStateFlow<Any?>).value = f.second
        }
        // load must restore the team, the watermark switch and the opacity that the screen saved.
        runBlocking { TeamLogoStore.load(app) }
        val team = TeamLogoStore.teamState.value!!
        assertEquals("Bayern Munich", team.name)
        // The saved watermark logo is a URL on the backend; the request below checks that it
        // serves a PNG.
        assertEquals("$backend/i/teamlogos/soccer/500/132.png", team.wmLogo)
        assertTrue(TeamLogoStore.showWatermarkState.value)
        assertEquals(50, TeamLogoStore.watermarkOpacityState.value)
        val img = URL(team.wmLogo).openConnection() as HttpURLConnection
        assertEquals("image/png", img.contentType)
        // The ESPN table is football's: a basketball team keeps its own logo as the watermark.
        assertNull(runBlocking { searchTeams("alba", "basketball") }.single().wmLogo)
    }

    @Test
    fun feedbackFromTheQrPageReachesTheBackend() {
        // The activity is kept so its window can be drawn for the QR code.
        val activity = settings()
        downTo("Feedback & Wishes")
        click("Feedback & Wishes")
        // The QR page counts as open only when the title appears at least twice; a single copy is
        // not enough.
        waitFor("the QR page") { StandIns.texts().count { it == "Feedback & Wishes" } >= 2 }
        // Extra settling so the QR image is drawn before the capture.
        StandIns.settle(500)
        // The phone scans the code on screen and sends the page's form.
        val root = activity.window.decorView
        // Draws the whole window into an ARGB bitmap; the NATIVE graphics mode gives real pixels
        // here for the decoder.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Copies the pixels row by row with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it;
        // the decoded text is the page URL.
        val url = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        // The URL must point at the backend's feedback page with the language set; the message
        // shows the URL on failure.
        assertTrue(url, url.startsWith("${StandIns.backend}/feedback?lang=en&"))
        // Posts the form as a phone would: a URL-encoded body with kind and message, where +
        // stands for a space.
        val post = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write("kind=wish&message=More+sports+channels".toByteArray()) }
        }
        assertEquals(200, post.responseCode)
        val stored = StandIns.call("${StandIns.backend}/admin/feedback")
        // The stored entry must hold the message, the identifier from setUp and the playlist name
        // Demo.
        assertTrue(stored, "More sports channels" in stored && "AA:BB:CC:00:11:22" in stored && "\"pl\":\"Demo\"" in stored)
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun root(v: android.view.View): RootForTest? = v as? RootForTest
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    /**
     * Collects the semantics nodes under every window's Compose root.
     */
    private fun allNodes() = StandIns.windows().mapNotNull { root(it) }.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** Moves the focus down the list with the remote, as a user scrolls, until [text] is on screen. */
    private fun downTo(text: String) {
        // D-pad presses only move a focus that already exists, so the helper first waits until
        // some node has focus.
        waitFor("the focus") { StandIns.focused().isNotEmpty() }
        // At most 12 presses, returning as soon as the text shows; otherwise it falls through to
        // the final waitForText.
        repeat(12) { if (text in StandIns.texts()) return; StandIns.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        StandIns.waitForText(text)
    }

    /** Clicks the innermost clickable node holding [text]; the last one unless [index] is given. */
    private fun click(text: String, index: Int = -1) {
        // Nodes that carry text themselves are skipped, so only clickable containers whose
        // descendants hold the text count. In pre-order, the last hit is the innermost.
        val hits = allNodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text) == null && n.config.getOrNull(SemanticsActions.OnClick) != null &&
            nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }
        // An explicit index counts hits in tree order; for example, index 1 with two Delete
        // buttons picks the second.
        val node = if (index < 0) hits.last() else hits[index]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the click's effects settle before the caller checks.
        StandIns.settle(300)
    }
}
