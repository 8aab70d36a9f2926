package com.solderel.tv.screens.tvguide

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
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.PanelStandIn
import com.solderel.tv.data.api.XmltvEpgRepo
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.screens.livetv.LiveTVViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2400dp")   // tall enough for every row of the list
class TVGuideTest {
    companion object {
        private lateinit var panel: PanelStandIn
        private val server get() = panel.url   // stubs/Panel.java, user demo / demo123

        @BeforeClass @JvmStatic fun startPanel() { panel = PanelStandIn() }

        @AfterClass @JvmStatic fun stopPanel() { panel.close() }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    // The stand-in's rotation (stubs/panel/guide.txt): the show in the slot holding [ms].
    private fun show(slotMin: Int, shows: List<String>, ms: Long) = shows[((ms / 60_000 / slotMin) % shows.size).toInt()]
    private val news = listOf("Morning News", "Weather", "Newsroom Live", "Press Review")

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(); Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun frame() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    // measureAndLayoutForTest: a lazy list composes new rows only when it is measured.
    private fun screen(a: ComponentActivity) = root(a.window.decorView)!!.also { it.measureAndLayoutForTest() }
        .semanticsOwner.unmergedRootSemanticsNode.let { nodes(it) }
    private fun texts(a: ComponentActivity) = screen(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun guideShowsPanelChannelsWithNowAndNextFromXmltvAndOkPlaysTheChannel() {
        runBlocking {
            AppPreferences(app).setPlaylist(PlaylistData(type = "xtream", name = "Panel", xtreamServer = server,
                xtreamUsername = "demo", xtreamPassword = "demo123"))
        }
        XmltvEpgRepo.init(app)
        val vm = TVGuideViewModel(app)
        // Loaded before composing: the loading spinners animate forever, so the looper never idles.
        waitFor("guide data") { vm.uiState.value.epgMap.isNotEmpty() && !vm.uiState.value.isLoadingEpg }
        var played: Channel? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TVGuideScreen(onShowHome = {}, onShowChannelPlayer = { played = it }, vm = vm) }
        frame()

        val now = System.currentTimeMillis()
        val t = texts(activity)
        // A row reads: channel, now title, its times, next title, its start, later title, its start.
        // (lastIndexOf: the detail panel above the list may show the focused channel's name too.)
        val row = t.lastIndexOf("Solde News HD")
        assertEquals(show(30, news, now), t[row + 1])
        assertEquals(show(30, news, now + 30 * 60_000), t[row + 3])
        val biz = t.lastIndexOf("Business Today FHD")
        assertEquals(show(30, listOf("Market Open", "Business Today", "Tech Watch"), now), t[biz + 1])
        // Tennis Channel has no guide data and stays hidden until the filter is switched off.
        assertFalse("Tennis Channel" in t)
        vm.toggleHideNoEpg(); frame()
        assertTrue("Tennis Channel" in texts(activity))

        // −1 h shift: the row is read one hour later, so the show of the slot after next is "now".
        vm.adjustEpgShift(-60)
        waitFor("shift") { vm.uiState.value.epgShiftMinutes == -60 }
        frame()
        val shifted = texts(activity)
        assertEquals(show(30, news, now + 60 * 60_000), shifted[shifted.lastIndexOf("Solde News HD") + 1])
        runBlocking { AppPreferences(app).setEpgShiftMinutes(0) }

        // OK on the channel hands it to the player.
        val cell = screen(activity).first { n ->
            n.config.contains(SemanticsActions.OnClick) && nodes(n).any { c ->
                c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Solde News HD" } }
        }
        cell.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals("$server/live/demo/demo123/101.ts", played?.url)

        // Typing a search that brings another channel to the top leaves the focus in the field.
        screen(activity).first { n -> n.config.contains(SemanticsActions.OnClick) && nodes(n).any { c ->
            c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == I18n.t("livetv.searchChannels") } } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        frame()
        val field = { screen(activity).first { it.config.contains(SemanticsActions.SetText) } }
        field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("sport"))
        frame()
        assertFalse("Business Today FHD" in texts(activity))
        assertEquals(true, field().config.getOrNull(SemanticsProperties.Focused))
    }

    @Test
    fun shortEpgReadsPlainTimesAndBase64Titles() {
        val vm = TVGuideViewModel(app)
        val entries = runBlocking { vm.fetchEpgForStream(server, "demo", "demo123", "101") }
        assertEquals(8, entries.size)
        val now = System.currentTimeMillis()
        assertEquals(show(30, news, now), entries[0].title)
        assertTrue(entries[0].startMs <= now && now < entries[0].endMs)
        entries.forEach { assertEquals(30 * 60_000L, it.endMs - it.startMs); assertEquals(0L, it.startMs % (30 * 60_000L)) }
    }

    @Test
    fun xmltvKeepsOnlyProgrammesInTheWindowSortedPerChannel() {
        val vm = TVGuideViewModel(app)
        val now = System.currentTimeMillis()
        val map = vm.loadXmltvEpg("$server/xmltv.php?username=demo&password=demo123",
            mapOf("soldenews.de" to "101", "sport arena 1 hd" to "201"), now - 30 * 60_000, now + 4 * 3_600_000)
        assertEquals(setOf("101"), map.keys)   // programmes are matched by channel attribute, not by name
        val news101 = map.getValue("101")
        assertEquals(8, news101.size)          // 9 or 10 half-hour slots overlap the window; 8 are kept
        assertEquals(news101.sortedBy { it.startMs }, news101)
        assertTrue(news101.all { it.endMs > now - 30 * 60_000 && it.startMs < now + 4 * 3_600_000 })
        assertEquals("Headlines of the day", news101.first { it.title == "Morning News" }.desc)
    }

    @Test
    fun m3uGuideReadsLiveTvsChannelCacheAndMatchesXmltvByTvgId() {
        val pl = PlaylistData(type = "m3u", name = "M3U", url = "$server/playlist.m3u?username=demo&password=demo123")
        runBlocking { AppPreferences(app).setPlaylist(pl) }
        // The channels as Live TV imports the playlist into its disk cache.
        val live = LiveTVViewModel(app)
        val key = live.buildLiveTvCacheKey(pl)!!
        val (channels, cats) = runBlocking { live.streamM3uChannels(pl.url!!, key) }
        live.saveLiveTvDiskCache(key, channels, cats)

        val vm = TVGuideViewModel(app)
        waitFor("m3u guide") { vm.uiState.value.epgMap.isNotEmpty() && !vm.uiState.value.isLoadingEpg }
        assertEquals(channels.size, vm.uiState.value.channels.size)
        val now = System.currentTimeMillis()
        assertEquals(show(30, news, now), vm.uiState.value.epgMap.getValue("101").first { now in it.startMs until it.endMs }.title)

        // A playlist whose stream URLs have no /live/ segment lists its cached channels too.
        val cdn = PlaylistData(type = "m3u", name = "CDN", url = "$server/cdn.m3u")
        runBlocking { AppPreferences(app).setPlaylist(cdn) }
        live.saveLiveTvDiskCache(live.buildLiveTvCacheKey(cdn)!!, listOf(Channel(id = "c1", name = "CDN News", url = "$server/hls/news.m3u8")), emptyList())
        val plain = TVGuideViewModel(app)
        waitFor("cdn guide") { !plain.uiState.value.isLoadingChannels }
        assertEquals(listOf("CDN News"), plain.uiState.value.channels.map { it.name })
    }
}
