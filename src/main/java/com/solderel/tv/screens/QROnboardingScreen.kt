package com.solderel.tv.screens

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// Scales a design-reference dp value by the current screen scale, never below 1dp.
private fun scaledDp(ui: Float, px: Int): Dp = (maxOf((px * ui).roundToInt(), 1)).dp

@Composable
fun QROnboardingScreen(onConnected: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    val scope = rememberCoroutineScope()

    var code           by remember { mutableStateOf("") }
    var isLoading      by remember { mutableStateOf(true) }
    var status         by remember { mutableStateOf("active") }
    var trialExpiresAt by remember { mutableStateOf<String?>(null) }
    var dots           by remember { mutableIntStateOf(0) }
    var pollError      by remember { mutableStateOf<String?>(null) }
    var brandName      by remember { mutableStateOf("Sample Brand") }
    var logoUrl        by remember { mutableStateOf<String?>(null) }
    var primaryColor   by remember { mutableStateOf("#ff9900") }
    var focusedTile    by remember { mutableStateOf(0) }
    var isPaidDevice   by remember { mutableStateOf(false) }
    var panelAnimate by remember { mutableStateOf(false) }
    var localStep by remember { mutableStateOf("form") }
    var connectTab by remember { mutableStateOf(0) } // 1 = M3U, otherwise Xtream (manual connect)
    // Manual connect form state (M3U/Xtream URL entry).
    var m3uUrl by remember { mutableStateOf("") }
    var m3uName by remember { mutableStateOf("") }
    var xtreamServer by remember { mutableStateOf("") }
    var xtreamName by remember { mutableStateOf("") }
    var xtreamUser by remember { mutableStateOf("") }
    var xtreamPass by remember { mutableStateOf("") }
    var connecting by remember { mutableStateOf(false) }
    var connectStatus by remember { mutableStateOf("") }
    var connectError by remember { mutableStateOf<String?>(null) }
    var connectDetail by remember { mutableStateOf<String?>(null) }

    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Validates the manual connect form and, when it is complete, saves the playlist in the background.
    fun connectManually() {
        // Clears the previous attempt's messages before validating again.
        connectError = null
        connectDetail = null
        val playlist: PlaylistData? = if (connectTab == 1) {
            val url = m3uUrl.trim()
            if (url.isEmpty()) {
                connectError = I18n.t("amazon.onboarding.err.url.empty")
                null
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                PlaylistData(type = "m3u", url = url, name = m3uName.trim().ifEmpty { "Playlist" })
            } else {
                connectError = I18n.t("amazon.onboarding.err.url.invalid")
                null
            }
        } else {
            val server = xtreamServer.trim().trimEnd('/')
            val user = xtreamUser.trim()
            // The password is not trimmed, so surrounding spaces stay part of it.
            val pass = xtreamPass
            if (server.isEmpty()) {
                connectError = I18n.t("amazon.onboarding.err.server.empty")
                null
            } else if (!server.startsWith("http://") && !server.startsWith("https://")) {
                connectError = I18n.t("amazon.onboarding.err.server.invalid")
                null
            } else if (user.isEmpty()) {
                connectError = I18n.t("amazon.onboarding.err.username.empty")
                null
            } else if (pass.isNotEmpty()) {
                PlaylistData(
                    type = "xtream",
                    name = xtreamName.trim().ifEmpty { "Xtream" },
                    xtreamServer = server,
                    xtreamUsername = user,
                    xtreamPassword = pass
                )
            } else {
                connectError = I18n.t("amazon.onboarding.err.password.empty")
                null
            }
        }
        if (playlist == null) return
        connecting = true
        connectStatus = I18n.t("amazon.onboarding.status.connecting")
        scope.launch {
            try {
                // Manual connect always saves as an active, unpaid device with no trial expiry.
                saveAndConnect("active", false, null, playlist, prefs, onConnected)
            } catch (e: Exception) {
                connectError = e.message
                connectStatus = ""
                connecting = false
            }
        }
    }
}

private fun generateQr(url: String): Bitmap {
    val hints  = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                       EncodeHintType.MARGIN to 2)
    // The 400x400 matrix includes a 2-module quiet zone. Medium error correction recovers about
    // 15% damage.
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400, hints)
    // RGB_565 has no alpha channel, so the code is drawn on opaque white.
    val bmp    = Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565)
    for (x in 0 until 400) for (y in 0 until 400)
        bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.parseColor("#050510")
                            else android.graphics.Color.WHITE)
    return bmp
}

// ── Save playlist and finish pairing ─────────────────────────────────────────
private suspend fun saveAndConnect(
    status: String,
    isPaidDevice: Boolean,
    trialExpiresAt: String?,
    playlist: PlaylistData,
    prefs: AppPreferences,
    onConnected: () -> Unit
) {
    // Add the playlist if new, and always select it
    val all = prefs.getAllPlaylists().toMutableList()
    // Entries match on xtream username and server only; type, url and name are not compared.
    val existingIdx = all.indexOfFirst {
        it.xtreamUsername == playlist.xtreamUsername && 
        it.xtreamServer == playlist.xtreamServer
    }
    
    // An existing match is not replaced or saved again. Only the active playlist and index are
    // updated.
    if (existingIdx == -1) {
        all.add(playlist)
        prefs.setAllPlaylists(all)
    }
    
    // Always set as the active playlist so it becomes selected
    prefs.setPlaylist(playlist)
    // A new playlist is appended last, so its index is size - 1. With 3 saved playlists, the new
    // one gets index 3.
    prefs.setActivePlaylistIndex(if (existingIdx != -1) existingIdx else (all.size - 1))
    
    // Either a "paid" status or a paid device stores "paid" and sets the paid flag. Other statuses
    // leave the paid flag as it was.
    if (status == "paid" || isPaidDevice) {
        prefs.setSubscriptionStatus("paid")
        prefs.setIsPaid(true)
    } else {
        prefs.setSubscriptionStatus(status)
    }
    // A null expiry leaves any stored trial expiry unchanged.
    trialExpiresAt?.let { prefs.setTrialExpires(it) }
    // Pairing is marked before the callback, so the next screen sees a paired device.
    prefs.setIsPaired(true)
    onConnected()
}
