/*
 * Drives the paywall screen in a Robolectric activity against the backend at StandIns.backend,
 * with a new device identifier for each test. setUp registers that identifier with the backend and
 * stores it in cleared preferences before any screen opens. open() then composes PaywallScreen and
 * waits until the price and purchase checks are over. Each test clicks Compose semantics nodes
 * found by walking the view tree down to its Compose root. It then checks the text on screen, the
 * onPurchased flag and the stored paid flag.
 */
package com.solderel.tv.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import com.google.gson.JsonParser
import com.solderel.tv.StandIns
import com.solderel.tv.StandIns.texts
import com.solderel.tv.StandIns.waitFor
import com.solderel.tv.StandIns.waitForText
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The paywall against the stand-ins: backend price, refused purchase, empty restore, a paid device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class PaywallTest {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java)
    private lateinit var activity: ComponentActivity
    private lateinit var prefs: AppPreferences
    /**
     * A "PW:" prefix, then the last ten hex digits of the nanosecond clock in upper case, so each
     * test instance registers its own identifier rather than reusing one.
     */
    private val mac = "PW:" + System.nanoTime().toString(16).takeLast(10).uppercase()
    /**
     * Set only by the screen's onPurchased callback, so it tells whether the screen reported a
     * purchase.
     */
    private var purchased = false

    @Before
    fun setUp() = runBlocking {
        // The device is registered before the activity starts, so the backend knows it when the
        // screen first checks.
        StandIns.call("${StandIns.backend}/api/tv/register", """{"mac":"$mac"}""")
        activity = controller.setup().get()
        prefs = AppPreferences(activity)
        // Cleared first so no paid flag or identifier stored by an earlier test carries over.
        prefs.clearAll()
        prefs.setDeviceMac(mac)
        // English strings, since the tests match literal texts such as "Buy" and "Restore
        // purchase".
        I18n.setLanguage("en")
    }

    @After
    fun tearDown() {
        // Takes the activity through the rest of its lifecycle, then idles the main looper so work
        // queued by the teardown runs before the next test.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
    }

    private fun open() {
        activity.setContent { PaywallScreen(onClose = {}, onPurchased = { purchased = true }) }
        StandIns.settle(300)   // the price load and purchase check have started
        // Both conditions are required: the wait text must be gone and the Buy button present
        // before any test clicks.
        waitFor("the price check") { texts().let { "Please wait…" !in it && "Buy" in it } }
    }

    @Test
    fun showsTheBackendPrice() {
        // Reads the expected price from the backend's geo-price endpoint, field "display", so no
        // amount is hard-coded.
        val price = JsonParser.parseString(StandIns.call("${StandIns.backend}/api/tv/geo-price")).asJsonObject["display"].asString
        open()
        waitForText(price)
    }

    @Test
    fun purchaseRefusedByTheStoreShowsItsMessage() {
        open()
        click("Buy")
        waitForText("Store not available")
        // Neither the callback nor the stored paid flag may show a purchase after the store
        // refuses it.
        assertFalse(purchased || runBlocking { prefs.isPaid() })
    }

    @Test
    fun restoreFindsNothingForAnUnpaidDevice() {
        open()
        click("Restore purchase")
        waitForText("No purchase found for this device")
        assertFalse(purchased || runBlocking { prefs.isPaid() })
    }

    @Test
    fun deviceTheBackendCountsAsPaidPasses() {
        // The admin endpoint marks this device paid before the screen opens, so onPurchased must
        // come from the screen's startup check alone, with no click.
        StandIns.call("${StandIns.backend}/admin/paid", """{"mac":"$mac"}""")
        open()
        waitFor("onPurchased") { purchased }
        // The screen must store the paid state as well as report it.
        assertTrue(runBlocking { prefs.isPaid() })
    }

    @Test
    fun expiredTrialFromPairingOpensThePaywallFromSettingsPlaylists() {
        // Backdates this device's trial by eight days through the admin endpoint.
        StandIns.call("${StandIns.backend}/admin/trial", """{"mac":"$mac","daysAgo":8}""")
        // Language and theme are marked as already chosen before launch, and the test expects the
        // pairing screen first.
        runBlocking { prefs.saveLanguage("en"); prefs.setThemeDone(true) }
        StandIns.launch()
        waitForText("Scan to pair")
        // Assigning the identifier on the backend lets the waiting pairing screen move on.
        StandIns.assign(mac)
        waitForText(I18n.t("profileAsk.no"))
        for (key in listOf(DOWN, CENTER)) StandIns.press(key)               // no profiles → Loading → Home
        waitForText(I18n.t("home.settings"))
        for (key in listOf(DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, CENTER)) StandIns.press(key)   // the Settings tile
        // Centre is pressed only once the focused tile's text includes the trial-ended label, so
        // the expired trial must already show in Settings.
        waitFor("the playlists tile's focus") { I18n.t("settings.trialEnded") in StandIns.focused() }
        StandIns.press(CENTER)                                                   // the playlists tile
        waitForText(I18n.t("paywall.title"))
    }

    /**
     * Flattens a semantics tree depth-first, each parent before its children.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    /**
     * Depth-first search of the view hierarchy for the first view that is a Compose RootForTest;
     * null if there is none.
     */
    private fun root(v: android.view.View): RootForTest? = v as? RootForTest
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Clicks the innermost clickable node holding [text]. */
    private fun click(text: String) {
        // The unmerged tree keeps each text on its own node instead of merging it into the
        // clickable parent.
        val all = nodes(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        // last picks the innermost match: in the pre-order list a clickable ancestor comes before
        // its clickable descendants.
        all.last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the click's effects settle before the caller checks the screen.
        StandIns.settle(200)
    }
}
