package com.solderel.tv.data.api

import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.data.PanelStandIn
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvEpgRepoTest {
    @Test
    fun guideIsImportedAndNowNextFoundByIdOrName() = runBlocking {
        PanelStandIn().use { panel ->
            XmltvEpgRepo.init(ApplicationProvider.getApplicationContext())
            assertTrue(XmltvEpgRepo.ensure(panel.url, "demo", "demo123"))
            assertTrue(XmltvEpgRepo.isReadyFor(panel.url, "demo"))

            // By epg id: the 30-minute rotation of four shows, from the one on air now.
            val news = XmltvEpgRepo.lookup(Channel(id = "101", name = "x", url = "u", epgId = "soldenews.de"))!!
            assertEquals(4, news.size)
            assertTrue(news[0].title in setOf("Morning News", "Weather", "Newsroom Live", "Press Review"))
            assertTrue(news[0].start < news[1].start)

            // Without an epg id the normalised display name is the key ("FHD" dropped).
            val biz = XmltvEpgRepo.lookup(Channel(id = "103", name = "Business Today", url = "u"))!!
            assertTrue(biz[0].title in setOf("Market Open", "Business Today", "Tech Watch"))

            // A channel the guide does not name has no entry.
            assertEquals(null, XmltvEpgRepo.lookup(Channel(id = "204", name = "Tennis Channel", url = "u")))
        }
    }

    @Test
    fun aRefusedGuideReportsTheHttpStatus() = runBlocking {
        PanelStandIn().use { panel ->
            XmltvEpgRepo.init(ApplicationProvider.getApplicationContext())
            assertFalse(XmltvEpgRepo.ensure(panel.url, "expired", "old123"))
            assertEquals("HTTP 401", XmltvEpgRepo.lastError)
        }
    }
}
