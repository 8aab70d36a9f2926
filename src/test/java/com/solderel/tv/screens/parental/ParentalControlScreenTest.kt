/*
 * Tests ParentalControl together with the parental screen's submit and lock helpers, calling them
 * with mutableStateOf holders as the dialog state, without composing any UI. Before each test
 * ParentalControl is initialised with the application context and reset. The flows move a step
 * string (pin1, pin2, code, old) forward on each submit, the way the dialogs would.
 */
package com.solderel.tv.screens.parental

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.solderel.tv.lib.ParentalControl
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalControlScreenTest {
    @Before
    fun setUp() = runBlocking {
        ParentalControl.init(ApplicationProvider.getApplicationContext<android.app.Application>())
        ParentalControl.resetParentalControl()
    }

    @Test
    fun setupFlowSetsPinAndLockedCategoryNeedsIt() = runBlocking {
        val error = mutableStateOf(""); val step = mutableStateOf("pin1")
        val pin1 = mutableStateOf(""); val pin2 = mutableStateOf(""); val code = mutableStateOf("")
        setupFlowSubmit("2468", error, step, pin1, pin2, code)
        assertEquals("pin2", step.value)
        // A different second entry starts over.
        setupFlowSubmit("1111", error, step, pin1, pin2, code)
        assertEquals("pin1", step.value)
        assertFalse(ParentalControl.isEnabled())
        setupFlowSubmit("2468", error, step, pin1, pin2, code)
        setupFlowSubmit("2468", error, step, pin1, pin2, code)
        assertEquals("code", step.value)
        assertTrue(code.value.matches(Regex("\\d{8}")))
        assertTrue(ParentalControl.isEnabled())

        // Per-playlist lock through the row's toggle (several playlists).
        coroutineScope { CategoryLockAction(this, false, "Kids Zone", "ltv_v1_pl1")() }
        assertTrue(ParentalControl.isCategoryLockedForPlaylist("Kids Zone", "ltv_v1_pl1"))
        assertFalse(ParentalControl.isCategoryLockedForPlaylist("Kids Zone", "ltv_v1_pl2"))
        // A locked category stays closed until the right PIN is verified; the wrong PIN 0000 does
        // not open it.
        assertFalse(ParentalControl.canAccessCategoryForPlaylist("Kids Zone", "ltv_v1_pl1"))
        assertFalse(ParentalControl.verifyPin("0000"))
        assertTrue(ParentalControl.verifyPin("2468"))
        assertTrue(ParentalControl.canAccessCategoryForPlaylist("Kids Zone", "ltv_v1_pl1"))
    }

    @Test
    fun autoDetectLocksAdultCategories() = runBlocking {
        val cats = listOf("News", "XXX Night", "Sports", "Erotik 18+")
        // Two of the four names are expected to be detected.
        val found = autoDetectedFor(cats, "ltv_v1_pl1")
        assertEquals(setOf("XXX Night", "Erotik 18+"), found)
        lockAllDetected(found)
        assertTrue(ParentalControl.isCategoryLockedForPlaylist("XXX Night", "ltv_v1_pl1"))
        // lockAllDetected locks globally, so the check without a playlist holds too.
        assertTrue(ParentalControl.isCategoryLocked("Erotik 18+"))
        assertFalse(ParentalControl.isCategoryLocked("News"))
        // Already locked categories are no longer reported.
        assertTrue(autoDetectedFor(cats, "ltv_v1_pl1").isEmpty())
        // Toggling a globally locked row per playlist opens it again.
        coroutineScope { CategoryLockAction(this, false, "XXX Night", "ltv_v1_pl1")() }
        assertFalse(ParentalControl.isCategoryLockedForPlaylist("XXX Night", "ltv_v1_pl1"))
    }

    @Test
    fun pinChangeAsksForTheCurrentPin() = runBlocking {
        ParentalControl.setPin("2468"); ParentalControl.enableParentalControl()
        val digits = mutableStateOf(""); val error = mutableStateOf("")
        val step = mutableStateOf("old"); val newPin = mutableStateOf("")
        var changed = false
        suspend fun enter(pin: String) { digits.value = pin; pinChangeFlowDialogSubmit({ changed = true }, digits, error, step, newPin) }
        // A wrong current PIN keeps the flow at old. After that come the right old PIN, then the
        // new PIN twice, which calls the callback.
        enter("1111")
        assertEquals("old", step.value)
        enter("2468"); enter("1357"); enter("1357")
        assertTrue(changed)
        assertFalse(ParentalControl.verifyPin("2468"))
        assertTrue(ParentalControl.verifyPin("1357"))
    }

    @Test
    fun recoveryCodeEndsLockoutAndResetsPin() = runBlocking {
        ParentalControl.setPin("2468")
        val code = ParentalControl.enableParentalControl()
        // Three wrong attempts cause a lockout.
        repeat(3) { ParentalControl.verifyPin("1111") }
        assertTrue(ParentalControl.isLockedOut())
        assertTrue(ParentalControl.verifyRecoveryCode(code))
        assertFalse(ParentalControl.isLockedOut())
        // After recovery, 0000 is accepted as the PIN.
        assertTrue(ParentalControl.verifyPin("0000"))
    }
}
