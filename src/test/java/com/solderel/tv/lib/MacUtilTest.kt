/*
 * Checks buildMacFromAndroidId: the expected value drops the id's non-hex characters, uppercases
 * the remaining hex digits in colon-separated pairs and pads with zero pairs to six.
 */
package com.solderel.tv.lib

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MacUtilTest {
    @Test
    fun deviceMacIsBuiltFromTheAndroidId() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9a-f3z7c")
        assertEquals("9A:F3:7C:00:00:00", buildMacFromAndroidId(context))
    }
}
