/*
 * Tests ParentalControl: PIN checks, lockout after repeated wrong tries, and that switching
 * profile leaves the new profile with its own parental state instead of the one set under the
 * previous profile.
 */
package com.solderel.tv.lib

import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.StandIns
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    @Test
    fun setPinIsCheckedAndWrongTriesLockOut() = runBlocking {
        ParentalControl.init(ApplicationProvider.getApplicationContext<android.app.Application>())
        ParentalControl.setPin("4821")
        assertFalse(ParentalControl.verifyPin("0000"))
        assertTrue(ParentalControl.verifyPin("4821"))
        // A correct PIN opens a PIN session.
        assertTrue(ParentalControl.isPinSessionValid())

        // Three wrong tries in a row after the correct one lock out, leaving zero attempts and a
        // positive lockout time.
        repeat(3) { assertFalse(ParentalControl.verifyPin("1111")) }
        assertTrue(ParentalControl.isLockedOut())
        assertEquals(0, ParentalControl.getAttemptsRemaining())
        assertTrue(ParentalControl.getLockoutRemainingMs() > 0L)
        // While locked out even the right PIN is refused.
        assertFalse(ParentalControl.verifyPin("4821"))
    }

    @Test
    fun aProfileSwitchShowsTheNewProfilesOwnState() = runBlocking {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext())
        prefs.clearAll()
        prefs.setActiveProfileId("ben")
        // The activity has to be running so that the profile switch is acted on; the settle lets
        // it start first.
        StandIns.launch()   // AppNavigation follows the profile switches
        StandIns.settle(1000)
        ParentalControl.setPin("4821"); ParentalControl.enableParentalControl()
        prefs.setActiveProfileId("anna")
        // waitFor polls because the switch takes effect asynchronously; anna must have neither
        // parental control on nor the PIN set while ben was active.
        StandIns.waitFor("Anna's own state") { !ParentalControl.isEnabled() && !ParentalControl.hasCustomPin() }
    }
}
