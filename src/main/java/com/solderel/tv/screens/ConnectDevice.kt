/*
 * Registers this device with the server, links the given playlist to it, then reads back the
 * device status and passes the outcome to saveAndConnect. Progress, errors and success are
 * reported only through the setter callbacks. Registration is best effort and its failures are
 * ignored. The connect call must answer with success set to true. The status fetch is optional and
 * falls back to local values. Each shown exit path clears both the loading status and the loading
 * flag.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.buildMacFromAndroidId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectDevice(
    prefs: AppPreferences,
    context: android.content.Context,
    playlist: com.solderel.tv.data.model.PlaylistData,
    onConnected: () -> Unit,
    setManualLoadingStatus: (String?) -> Unit,
    setManualError: (String?) -> Unit,
    setManualLoading: (Boolean) -> Unit,
    setManualSuccess: (String?) -> Unit
) {
    // The derived MAC is stored on first use, so the register, connect and status calls keep using
    // the same value on later runs.
    val mac = prefs.getDeviceMac()
        ?: buildMacFromAndroidId(context).also { prefs.setDeviceMac(it) }
    try {
        withContext(Dispatchers.IO) {
            // Any exception here is swallowed, so a failed registration never blocks the connect
            // request below.
            try {
                val body = mapOf<String, Any>("mac" to mac, "model" to android.os.Build.MODEL,
                    "os" to "Android ${android.os.Build.VERSION.RELEASE}", "appVersion" to "1.0.0",
                    "appPackage" to "com.solderel.tv")
                ApiClient.apiService.registerDeviceNew(body)
            } catch (_: Exception) {}
        }

        // Only non-null fields are sent, but type is always included.
        val playlistMap = buildMap<String, Any> {
            put("type", playlist.type)
            playlist.name?.let { put("name", it) }
            playlist.url?.let { put("url", it) }
            playlist.xtreamServer?.let { put("xtreamServer", it) }
            playlist.xtreamUsername?.let { put("xtreamUsername", it) }
            playlist.xtreamPassword?.let { put("xtreamPassword", it) }
        }
        val requestBody = mapOf("mac" to mac, "playlist" to playlistMap)

        setManualLoadingStatus(I18n.t("amazon.onboarding.status.validating"))
        android.util.Log.i("QROnboarding", "connectDevice mac=${mac} type=${playlist.type}")
        val resp = withContext(Dispatchers.IO) {
            ApiClient.apiService.connectDevice(requestBody)
        }
        android.util.Log.i("QROnboarding", "connectDevice resp HTTP=${resp.code()} body=${resp.body()} err=${resp.errorBody()?.string()?.take(500)}")
        // An error response has no body, so it becomes an empty map and lands in the not-ok
        // branch.
        val responseBody = resp.body() ?: emptyMap()
        // Only a Boolean true counts as success; a string "true" or a missing key fails.
        val ok = responseBody["success"] == true
        val srvErr = responseBody["error"] as? String
        if (!ok) {
            android.util.Log.w("QROnboarding", "connectDevice not-ok: srvErr=${srvErr} HTTP=${resp.code()}")
            // The server's message is preferred; otherwise the generic text gets the code
            // appended, such as "[HTTP 500]".
            setManualError(
                srvErr ?: (I18n.t("amazon.onboarding.err.generic") + " [HTTP ${resp.code()}]")
            )
            setManualLoadingStatus(null); setManualLoading(false); return
        }

        setManualLoadingStatus(I18n.t("amazon.onboarding.status.fetching"))
        val statusResp = withContext(Dispatchers.IO) {
            // A failed status call yields null, which triggers the fallbacks below.
            try { ApiClient.apiService.getDeviceStatus(mac) } catch (_: Exception) { null }
        }?.body()
        val device = statusResp?.device
        setManualLoadingStatus(I18n.t("amazon.onboarding.status.saving"))
        // With no device info, the local playlist is kept, the status is "connected", paid is
        // false and there is no trial expiry.
        val pl = device?.playlist ?: playlist
        saveAndConnect(device?.status ?: "connected", device?.isPaid == true, device?.trialExpiresAt,
            pl, prefs, onConnected)
        setManualSuccess(I18n.t("amazon.onboarding.success"))
        setManualLoadingStatus(null); setManualLoading(false)
    } catch (e: Exception) {
        android.util.Log.e("QROnboarding", "manual onboarding failed: ${e.javaClass.simpleName}: ${e.message}", e)
        // For example "[SocketTimeoutException] timeout", or the network text when the exception
        // has no message.
        setManualError("[${e.javaClass.simpleName}] " + (e.message ?: I18n.t("amazon.onboarding.err.network")))
        setManualLoadingStatus(null); setManualLoading(false)
    }
}
