package com.solderel.tv

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.AmazonIAPBridge
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.buildMacFromAndroidId
import com.solderel.tv.navigation.AppNavigation
import com.solderel.tv.ui.theme.SoldeRelTheme
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prevent screen from sleeping
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val prefs = AppPreferences(applicationContext)
        // runBlocking holds onCreate until the language, install and version steps finish, so I18n
        // is set before setContent composes the first screen.
        runBlocking {
            // Prefer in-app language (user choice) over system locale
            prefs.getLanguage()?.let { I18n.setLanguage(it) }
            // On a fresh install, ask the server to reset this device.
            if (!prefs.isAppInstalled()) {
                try {
                    // The generated MAC is stored so the version report and later starts reuse it.
                    val mac = prefs.getDeviceMac() ?: run {
                        val m = buildMacFromAndroidId(applicationContext)
                        prefs.setDeviceMac(m); m
                    }
                    ApiClient.apiService.deviceReset(
                        mapOf("mac" to mac, "appVersion" to "496")
                    )
                } catch (e: Exception) {
                    // Reset is best effort; installation is marked regardless
                }
                // The reset runs only once because the install flag is set even when the request
                // throws, so a failed reset is not retried on later starts.
                prefs.markAppInstalled()
            }
            // Report app version on every start
            val mac = prefs.getDeviceMac() ?: run {
                val m = buildMacFromAndroidId(applicationContext)
                prefs.setDeviceMac(m); m
            }
            try {
                ApiClient.apiService.reportVersion(
                    mapOf("mac" to mac, "appVersion" to "496")
                )
            } catch (e: Exception) {
                // Version report is best effort
            }

            // Forced-paywall relaunch: clear cached trial and paid state
            // so the paywall is shown.
            val forcedPaywall = intent?.getBooleanExtra("force_paywall", false) == true
            if (forcedPaywall) {
                prefs.setDaysRemaining(0)
                prefs.setIsPaid(false)
            }
        }

        // Initialize Amazon IAP on app launch.
        if (BuildConfig.IS_AMAZON) {
            try {
                AmazonIAPBridge.init(applicationContext)
            } catch (e: Exception) {
                Log.e("MainActivity", "AmazonIAPBridge.init failed", e)
            }
        }

        setContent {
            // Dark theme is assumed until the preference flow emits.
            val darkMode by prefs.darkModeFlow.collectAsStateWithLifecycle(initialValue = true)
            // darkOverride stays null until toggled, and a toggle then wins over the stored
            // setting only until the activity is recreated, since remember is not saved.
            var darkOverride by remember { mutableStateOf<Boolean?>(null) }
            SoldeRelTheme(darkTheme = darkOverride ?: darkMode) {
                AppNavigation(onThemeChange = { darkOverride = it })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Companion to the init call in onCreate.
        if (BuildConfig.IS_AMAZON) {
            try {
                AmazonIAPBridge.onActivityResume(applicationContext)
            } catch (e: Exception) {
                Log.e("MainActivity", "AmazonIAPBridge.onActivityResume failed", e)
            }
        }
    }

    /**
     * Swallows an IllegalStateException thrown while dispatching a key event
     * (Compose focus handling) and reports the event as handled instead of
     * letting the process crash.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: IllegalStateException) {
            Log.w("MainActivity", "Swallowed Compose focus dispatch crash: ${e.message}")
            true
        }
    }
}
