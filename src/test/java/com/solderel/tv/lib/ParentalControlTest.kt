package com.solderel.tv.lib

import androidx.test.core.app.ApplicationProvider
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
        assertTrue(ParentalControl.isPinSessionValid())

        repeat(3) { assertFalse(ParentalControl.verifyPin("1111")) }
        assertTrue(ParentalControl.isLockedOut())
        assertEquals(0, ParentalControl.getAttemptsRemaining())
        assertTrue(ParentalControl.getLockoutRemainingMs() > 0L)
        // While locked out even the right PIN is refused.
        assertFalse(ParentalControl.verifyPin("4821"))
    }
}
