package com.solderel.tv.lib

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    @Test
    fun looksUpPerKeyWithFallbackAndParams() {
        I18n.setLanguage("de")
        assertEquals("Erneut versuchen", I18n.t("common.retry"))
        assertEquals("Noch 2 Versuche", I18n.t("parental.pinRemaining", mapOf("n" to "2")))
        // A language without its own column shows English; an unknown key shows the key.
        I18n.setLanguage("fr")
        assertEquals("Retry", I18n.t("common.retry"))
        assertEquals("no.such.key", I18n.t("no.such.key"))
        assertEquals("Abspielen", I18n.tFor("de", "detail.play"))
    }
}
