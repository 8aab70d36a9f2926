/*
 * Shows a TV pairing screen that offers two ways to get a playlist: a QR code of the device code
 * for a phone to scan, and a form for entering an M3U URL or an Xtream server login by hand.
 * QROnboardingScreen holds all of the state. On entry, a coroutine gets or builds the code, draws
 * the QR and calls registerDeviceQuietly. It then polls fetchDeviceStatus every three seconds
 * until a playlist is handed over, and saveAndConnect stores that playlist before calling
 * onConnected. The form composables keep no text of their own: ManualEntryForm draws fields from
 * the screen's values and passes edits and submits back up. ManualTextField keeps each field
 * read-only until the remote's center key starts editing. Most sizes go through one scale function
 * derived from the screen size.
 */
package com.solderel.tv.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.buildMacFromAndroidId
import com.solderel.tv.ui.theme.inter
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Scales a design-reference dp value by the current screen scale, never below 1dp.
private fun scaledDp(ui: Float, px: Int): Dp = (maxOf((px * ui).roundToInt(), 1)).dp

/**
 * onConnected is reached in two ways: saveAndConnect calls it after a handover found by polling,
 * and connectPlaylist receives it for the manual path. onBack defaults to an empty lambda, so
 * without a caller-supplied one the back key does nothing here.
 */
@Composable
fun QROnboardingScreen(onConnected: () -> Unit, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // The preferences object is remembered, so recomposition reuses one instance per entry into
    // composition.
    val prefs = remember { AppPreferences(context) }
    // The scope belongs to this composition, so a manual connect still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // Stays empty until the pairing effect sets it, and is shown as text under the QR.
    var code           by remember { mutableStateOf("") }
    // Stays true until registerDeviceQuietly returns, and keeps the spinner in place of the QR
    // until then.
    var isLoading      by remember { mutableStateOf(true) }
    var status         by remember { mutableStateOf("active") }
    var trialExpiresAt by remember { mutableStateOf<String?>(null) }
    // Cycles through 0 to 3 and sets how many dots follow the waiting text.
    var dots           by remember { mutableIntStateOf(0) }
    // When non-null, this replaces the waiting text under the code.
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
    // True from submit until connectPlaylist's callback clears it. While true it disables the
    // submit button and makes the poll loop skip a handover.
    var connecting by remember { mutableStateOf(false) }
    var connectStatus by remember { mutableStateOf("") }
    var connectError by remember { mutableStateOf<String?>(null) }
    // Holds a success text. Once non-null, the submit button is disabled and the poll loop no
    // longer saves a handed playlist.
    var connectDetail by remember { mutableStateOf<String?>(null) }

    // Stays null until generateQr has run, and a spinner shows meanwhile.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var xtPassVisible by remember { mutableStateOf(false) }

    // Validates the manual connect form and, when it is complete, saves the playlist in the background.
    fun connectManually() {
        // Clears the previous attempt's messages, so only this attempt's outcome is shown.
        connectError = null
        connectDetail = null
        // A tab value of 1 validates the M3U fields; any other value validates the Xtream fields.
        val playlist: PlaylistData? = if (connectTab == 1) {
            val url = m3uUrl.trim()
            if (url.isEmpty()) {
                connectError = I18n.t("amazon.onboarding.err.url.empty")
                null
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // A blank name becomes "Playlist"; the Xtream branch falls back to "Xtream" the
                // same way.
                PlaylistData(type = "m3u", url = url, name = m3uName.trim().ifEmpty { "Playlist" })
            } else {
                connectError = I18n.t("amazon.onboarding.err.url.invalid")
                null
            }
        } else {
            val server = xtreamServer.trim().trimEnd('/')
            val user = xtreamUser.trim()
            // The password is not trimmed, so spaces count as characters; only an empty password
            // is rejected.
            val pass = xtreamPass
            // Checks run in order and only the first failure is reported. With both server and
            // username empty, only the server error shows.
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
        // A failed validation makes no network call and leaves connecting false, so the button
        // stays usable.
        if (playlist == null) return
        // Set before launching, so the button disables and the poll loop ignores a handover even
        // before the coroutine starts.
        connecting = true
        connectStatus = I18n.t("amazon.onboarding.status.connecting")
        // The lambdas let connectPlaylist drive status, error, busy flag and success text. A null
        // status becomes "", which hides the progress text on the button.
        scope.launch {
            try {
                // The backend checks the playlist against its panel before it is saved.
                connectPlaylist(prefs, context, playlist, onConnected, { connectStatus = it ?: "" },
                    { connectError = it }, { connecting = it }, { connectDetail = it })
            } catch (e: Exception) {
                // The message can be null, which leaves no error text but still re-enables the
                // button.
                connectError = e.message
                connectStatus = ""
                connecting = false
            }
        }
    }

    // Pairing: register the device, show its code as QR, then ask the backend until a phone has
    // handed this device a playlist.
    LaunchedEffect(Unit) {
        // Reuses the stored code. Otherwise one is built and saved, so later launches show the
        // same code and QR.
        val mac = prefs.getDeviceMac() ?: buildMacFromAndroidId(context).also { prefs.setDeviceMac(it) }
        code = mac
        // The QR encodes the code string itself.
        qrBitmap = generateQr(mac)
        // The spinner stays up until this call returns.
        registerDeviceQuietly(mac)
        isLoading = false
        // Leaves the loop only through the break below, or when the effect is cancelled as the
        // screen leaves composition.
        while (true) {
            // A null response, a null body and a null device all count as a failed poll.
            val device = fetchDeviceStatus(mac)?.body()?.device
            pollError = if (device == null) I18n.t("amazon.onboarding.err.network") else null
            if (device != null) {
                status = device.status
                trialExpiresAt = device.trialExpiresAt
                isPaidDevice = device.isPaid
                // A manual connect in progress saves on its own.
                val handed = device.playlist
                // A handover is skipped while a manual connect runs or after it has reported
                // success. Polling continues in both cases.
                if (handed != null && !connecting && connectDetail == null) {
                    // The break right after saving means this loop calls onConnected at most once.
                    saveAndConnect(device.status, device.isPaid, device.trialExpiresAt, handed, prefs, onConnected, device.daysRemaining)
                    break
                }
            }
            // Dots advance after each three-second wait, so the text grows one dot per poll: 0, 1,
            // 2, 3, then 0 again.
            delay(3000)
            dots = (dots + 1) % 4
        }
    }

    // Back is always intercepted here. With the default onBack, pressing it does nothing.
    BackHandler { onBack() }

    val cfg = LocalConfiguration.current
    // Sizes are designed for 1280x720 dp and scaled by the tighter axis.
    val ui = minOf(cfg.screenWidthDp / 1280f, cfg.screenHeightDp / 720f)
    // Passed down to every child composable, so the whole layout shares one scale.
    val dp: (Int) -> Dp = { scaledDp(ui, it) }

    Box(Modifier.fillMaxSize().background(Color(0xFF0A0A0F)), contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = dp(48)),
            horizontalArrangement = Arrangement.spacedBy(dp(40)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: the pairing QR with the device code
            Column(
                modifier = Modifier
                    .width(dp(380))
                    .background(Color(0xFF1A2550), RoundedCornerShape(dp(18)))
                    .padding(dp(24)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(dp(12))
            ) {
                // The font size reuses the scaled number as sp. At scale 1.5, dp(20) gives 30.sp.
                Text("Scan to pair", color = Color.White, fontSize = dp(20).value.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                val bmp = qrBitmap
                // Either a missing bitmap or an unfinished registration keeps the spinner up.
                if (bmp == null || isLoading) CircularProgressIndicator(color = Color.White)
                else Image(bmp.asImageBitmap(), contentDescription = "QR", modifier = Modifier.size(dp(260)))
                Text(code, color = Color(0xFFD4A820), fontSize = dp(16).value.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                Text(
                    pollError ?: ("Waiting for a playlist" + ".".repeat(dots)),
                    color = Color.White.copy(alpha = 0.6f), fontSize = dp(13).value.sp, fontFamily = inter
                )
            }
            // Right: a playlist typed in by hand
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(dp(12))) {
                Row(horizontalArrangement = Arrangement.spacedBy(dp(10))) {
                    // Any tab value other than 1 shows Xtream as selected, and clicking this tab
                    // sets the value to 0.
                    OnboardingTab("Xtream Codes", Icons.Rounded.Dns, connectTab != 1, { connectTab = 0 }, dp, Modifier.weight(1f))
                    OnboardingTab("M3U", Icons.Rounded.Link, connectTab == 1, { connectTab = 1 }, dp, Modifier.weight(1f))
                }
                // Both forms' values live in the screen's state, so switching tabs keeps what was
                // typed on the other tab.
                ManualEntryForm(
                    dp = dp, activeTab = connectTab,
                    m3uName = m3uName, onM3uNameChange = { m3uName = it },
                    m3uUrl = m3uUrl, onM3uUrlChange = { m3uUrl = it },
                    xtName = xtreamName, onXtNameChange = { xtreamName = it },
                    xtServer = xtreamServer, onXtServerChange = { xtreamServer = it },
                    xtUser = xtreamUser, onXtUserChange = { xtreamUser = it },
                    xtPass = xtreamPass, onXtPassChange = { xtreamPass = it },
                    xtPassVisible = xtPassVisible, onXtPassToggle = { xtPassVisible = !xtPassVisible },
                    connecting = connecting, progressText = connectStatus.ifEmpty { null },
                    successMessage = connectDetail, errorMessage = connectError,
                    onSubmit = { connectManually() }
                )
            }
        }
    }
}

/**
 * Encodes the string at error-correction level M with a two-module quiet zone into a 400x400
 * matrix. It then copies the matrix into an RGB_565 bitmap one pixel at a time, 160,000 setPixel
 * calls, using matrix coordinates directly as pixel coordinates.
 */
internal fun generateQr(url: String): Bitmap {
    val hints  = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                       EncodeHintType.MARGIN to 2)
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400, hints)
    val bmp    = Bitmap.createBitmap(400, 400, Bitmap.Config.RGB_565)
    for (x in 0 until 400) for (y in 0 until 400)
        // Set matrix bits take the #050510 colour, and every other pixel is white.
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
    onConnected: () -> Unit,
    daysRemaining: Int? = null
) {
    // Add the playlist if new, and always select it
    val all = prefs.getAllPlaylists().toMutableList()
    // Entries match on url, xtream username and server; type and name are not compared.
    val existingIdx = all.indexOfFirst {
        // Password, type and name are not compared. A handed entry with the same url, username and
        // server but a new password matches the stored one, and the stored entry is left as it
        // was.
        it.url == playlist.url &&
        it.xtreamUsername == playlist.xtreamUsername && 
        it.xtreamServer == playlist.xtreamServer
    }
    
    // Only a new entry is appended and written back; a match leaves the stored list untouched.
    if (existingIdx == -1) {
        all.add(playlist)
        prefs.setAllPlaylists(all)
    }
    
    // Always set as the active playlist so it becomes selected
    prefs.setPlaylist(playlist)
    // With 3 stored entries and a new one appended, the index is 3. A match at position 1 gives
    // index 1. setPlaylist receives the handed object, not the stored copy, so its fields are what
    // becomes active.
    prefs.setActivePlaylistIndex(if (existingIdx != -1) existingIdx else (all.size - 1))
    
    // Either a "paid" status or the isPaid flag marks the device as paid. The else branch writes
    // only the status and never resets the stored paid flag.
    if (status == "paid" || isPaidDevice) {
        prefs.setSubscriptionStatus("paid")
        prefs.setIsPaid(true)
    } else {
        prefs.setSubscriptionStatus(status)
    }
    // A null expiry or day count leaves the stored trial expiry and days unchanged.
    trialExpiresAt?.let { prefs.setTrialExpires(it) }
    daysRemaining?.let { prefs.setDaysRemaining(it) }
    // The paired flag is written after all playlist and subscription data, and onConnected runs
    // last.
    prefs.setIsPaired(true)
    onConnected()
}

// Draws one focusable tab with an icon and a label.
@Composable
private fun OnboardingTab(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    sp: (Int) -> Dp,
    modifier: Modifier = Modifier
) {
    val accent = Color(0xFF2563EB)
    val accentSoft = Color(0xFF7AABFF)
    val gold = Color(0xFFD4A820)
    // Focus is tracked per tab, so only the focused tab gets the gold border and the brighter
    // fill.
    val focused = remember { mutableStateOf(false) }
    // Four cases: focused and selected gives the solid accent; focused only gives a faint white;
    // selected only gives the accent at 92%; anything else is transparent.
    val bg = when {
        focused.value && selected -> accent
        focused.value -> Color.White.copy(alpha = 0.12f)
        selected -> accent.copy(alpha = 0.92f)
        else -> Color.Transparent
    }
    // Focus overrides selection, so a focused selected tab shows gold, not the soft accent.
    val border = when {
        focused.value -> gold
        selected -> accentSoft.copy(alpha = 0.45f)
        else -> Color.Transparent
    }
    val contentColor = when {
        focused.value -> Color.White
        selected -> Color.White
        else -> Color.White.copy(alpha = 0.65f)
    }

    // clip comes before clickable, so the press ripple stays inside the rounded corners.
    Row(
        modifier = modifier
            .height(sp(40))
            .clip(RoundedCornerShape(sp(9)))
            .background(bg, RoundedCornerShape(sp(9)))
            .border(width = if (focused.value) 2.dp else 1.dp, color = border, shape = RoundedCornerShape(sp(9)))
            .onFocusChanged { focused.value = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = sp(10)),
        horizontalArrangement = Arrangement.spacedBy(sp(8), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(sp(16)), tint = contentColor)
        // The selected tab's label is bold; the others are medium weight.
        Text(label, color = contentColor, fontSize = sp(13).value.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, fontFamily = inter)
    }
}

/**
 * Shows the M3U fields when activeTab is 1 and the Xtream fields otherwise, followed by an
 * optional error row and the submit button. All text values and changes travel through parameters.
 * Two FocusRequesters move focus: one to the first field when the tab changes, and one back to the
 * button when connecting ends.
 */
@Composable
private fun ManualEntryForm(
    dp: (Int) -> androidx.compose.ui.unit.Dp,
    activeTab: Int,
    m3uName: String,
    onM3uNameChange: (String) -> Unit,
    m3uUrl: String,
    onM3uUrlChange: (String) -> Unit,
    xtName: String,
    onXtNameChange: (String) -> Unit,
    xtServer: String,
    onXtServerChange: (String) -> Unit,
    xtUser: String,
    onXtUserChange: (String) -> Unit,
    xtPass: String,
    onXtPassChange: (String) -> Unit,
    xtPassVisible: Boolean,
    onXtPassToggle: () -> Unit,
    connecting: Boolean,
    progressText: String?,
    successMessage: String?,
    errorMessage: String?,
    onSubmit: () -> Unit
) {
    val blue = Color(0xFF2563EB)
    val lightBlue = Color(0xFF7AABFF)
    val gold = Color(0xFFD4A820)
    val navy = Color(0xFF1A2550)
    val darkNavy = Color(0xFF0F1A3D)

    // Only one tab's name field is composed at a time, so this requester is attached to exactly
    // one field.
    val rootFocus = remember { FocusRequester() }

    // Según activeTab, se pide foco al primer campo disponible.
    LaunchedEffect(activeTab) {
        // The wait gives the newly shown field time to be attached. requestFocus throws when the
        // requester is not attached, and that exception is swallowed, so focus simply stays where
        // it was.
        kotlinx.coroutines.delay(150)
        try {
            rootFocus.requestFocus()
        } catch (e: Exception) {
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(navy, RoundedCornerShape(dp(14)))
            .border(1.dp, lightBlue.copy(alpha = 0.22f), RoundedCornerShape(dp(14)))
            .padding(horizontal = dp(20), vertical = dp(16)),
        verticalArrangement = Arrangement.spacedBy(dp(12)),
        horizontalAlignment = Alignment.Start
    ) {
        if (activeTab == 1) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dp(12)),
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ManualField(
                        dp = dp,
                        label = I18n.t("amazon.onboarding.field.name"),
                        value = m3uName,
                        onValueChange = onM3uNameChange,
                        placeholder = I18n.t("amazon.onboarding.field.name.hint"),
                        textWhite = darkNavy, glassWhite = gold,
                        // ── primer campo enfocable recibe el foco inicial ──
                        focusRequester = rootFocus
                    )
                }
                // With weights 1 to 1.6, the URL field gets about 62% of the row width after
                // spacing.
                Box(modifier = Modifier.weight(1.6f), contentAlignment = Alignment.TopStart) {
                    ManualField(
                        dp = dp,
                        label = I18n.t("amazon.onboarding.field.url"),
                        value = m3uUrl,
                        onValueChange = onM3uUrlChange,
                        placeholder = "https://...",
                        textWhite = darkNavy, glassWhite = gold
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dp(12)),
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ManualField(
                        dp = dp,
                        label = I18n.t("amazon.onboarding.field.name"),
                        value = xtName,
                        onValueChange = onXtNameChange,
                        placeholder = I18n.t("amazon.onboarding.field.name.hint"),
                        textWhite = darkNavy, glassWhite = gold,
                        // ── primer campo enfocable recibe el foco inicial ──
                        focusRequester = rootFocus
                    )
                }
                // With weights 1 to 1.4, the server field gets about 58% of the row width after
                // spacing.
                Box(modifier = Modifier.weight(1.4f), contentAlignment = Alignment.TopStart) {
                    ManualField(
                        dp = dp,
                        label = I18n.t("amazon.onboarding.field.server"),
                        value = xtServer,
                        onValueChange = onXtServerChange,
                        placeholder = "http://server:8080",
                        textWhite = darkNavy, glassWhite = gold
                    )
                }
            }
            // The second row of username and password exists only on the Xtream tab.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dp(12)),
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ManualField(dp = dp, label = I18n.t("amazon.onboarding.field.username"),
                        value = xtUser, onValueChange = onXtUserChange,
                        textWhite = darkNavy, glassWhite = gold)
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(dp(6)),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // The password field takes the width left beside the fixed 50-unit eye
                        // button.
                        Box(modifier = Modifier.weight(1f)) {
                            ManualField(
                                dp = dp,
                                label = I18n.t("amazon.onboarding.field.password"),
                                value = xtPass, onValueChange = onXtPassChange,
                                obscure = !xtPassVisible,
                                textWhite = darkNavy, glassWhite = gold
                            )
                        }
                        // The toggle flips xtPassVisible, and the field is masked whenever that
                        // flag is false.
                        ManualEyeButton(dp, xtPassVisible, onXtPassToggle, darkNavy, gold)
                    }
                }
            }
        }

        // The message can come from validation, from connectPlaylist's error callback or from a
        // caught exception.
        if (errorMessage != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF44336).copy(alpha = 0.13f), RoundedCornerShape(dp(8)))
                    .border(1.dp, Color(0xFFF44336).copy(alpha = 0.55f), RoundedCornerShape(dp(8)))
                    .padding(horizontal = dp(12), vertical = dp(8)),
                horizontalArrangement = Arrangement.spacedBy(dp(8)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("⚠", color = Color(0xFFFF6B6B), fontSize = dp(14).value.sp, fontWeight = FontWeight.Bold)
                Text(errorMessage, color = Color(0xFFFF6B6B), fontSize = dp(12).value.sp, fontFamily = inter, lineHeight = dp(16).value.sp)
            }
        }

        val submitFocus = remember { FocusRequester() }
        var submitFocused by remember { mutableStateOf(false) }

        // Devolver foco al botón cuando termina de conectar
        LaunchedEffect(connecting, successMessage) {
            // This effect also runs on first composition, when connecting is false. The button's
            // request fires at 80 ms and the field's request fires at 150 ms, so the field request
            // comes later. It also runs again whenever successMessage changes.
            if (!connecting) {
                kotlinx.coroutines.delay(80)
                try {
                    submitFocus.requestFocus()
                } catch (e: Exception) {
                }
            }
        }

        // onFocusChanged comes before focusRequester and clickable so it observes this row's own
        // focus state. While connecting or while successMessage is non-null the row takes neither
        // clicks nor focus.
        Row(
            modifier = Modifier
                .fillMaxWidth().height(dp(48))
                .clip(RoundedCornerShape(dp(10)))
                .let {
                    // successMessage takes priority over the focus highlight for the background. The
                    // border still follows submitFocused on its own.
                    val bg = when {
                        // Green success beats the focus highlight, and the focus highlight beats
                        // the default blue.
                        successMessage != null -> Color(0xFF4CAF50)
                        submitFocused        -> Color(0xFF3B82F6)
                        else                 -> blue
                    }
                    it.background(bg, RoundedCornerShape(dp(10)))
                }
                .border(
                    width = if (submitFocused) 3.dp else 1.dp,
                    color = if (submitFocused) gold else Color.White.copy(alpha = 0.2f),
                    shape = RoundedCornerShape(dp(10))
                )
                .onFocusChanged { fs -> submitFocused = fs.isFocused }
                .focusRequester(submitFocus)
                .clickable(enabled = !connecting && successMessage == null) { onSubmit() }
                .padding(horizontal = dp(16)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The spinner sits before the label only while connecting.
            if (connecting) {
                CircularProgressIndicator(modifier = Modifier.size(dp(16)), color = Color.White, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(dp(10)))
            }
            // The first matching case wins. successMessage overrides everything, and progressText is
            // shown only while connecting; otherwise it falls back to the generic connecting
            // label.
            val btnText = when {
                // On success the button shows a check mark before the message and stays disabled.
                successMessage != null -> "✓  $successMessage"
                connecting && progressText != null -> progressText
                connecting -> I18n.t("amazon.onboarding.connecting")
                else       -> I18n.t("amazon.onboarding.submit")
            }
            Text(btnText, color = Color.White, fontSize = dp(14).value.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
        }
    }
}

// Labelled single-line input for the manual entry form, with optional placeholder and password masking.
// The container uses textWhite; cursor and focused border use glassWhite.
@Composable
private fun ManualField(dp: (Int) -> Dp, label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "", obscure: Boolean = false, textWhite: Color, glassWhite: Color, focusRequester: FocusRequester? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(dp(4)), horizontalAlignment = Alignment.Start) {
        // The label size takes the scaled Dp's number as sp, so text follows the same scale as the
        // layout; if dp(11) were 16.5.dp, the label would be 16.5.sp.
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.55f),
            fontSize = dp(11).value.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
            letterSpacing = 0.6.sp,
        )
        // Arguments are positional: modifier, placeholder, transformation, singleLine and colors.
        // Only a field given a requester gets the focusRequester modifier.
        ManualTextField(
            value,
            onValueChange,
            Modifier.fillMaxWidth().then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
            if (placeholder.isNotEmpty()) {{
                Text(
                    text = placeholder,
                    color = Color.White.copy(alpha = 0.3f),
                    fontSize = dp(12).value.sp,
                    fontFamily = inter,
                )
            }} else null,
            if (obscure) PasswordVisualTransformation() else VisualTransformation.None,
            true,
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = textWhite,
                unfocusedContainerColor = textWhite,
                cursorColor = glassWhite,
                focusedBorderColor = glassWhite,
                unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
            ),
        )
    }
}

/**
 * Wraps OutlinedTextField for remote-control use. Moving focus onto the field does not open the
 * keyboard or allow typing; the field stays read-only until the center or Enter key starts
 * editing.
 */
@Composable
private fun ManualTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
    colors: TextFieldColors
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // While false, the field is read-only: it can hold focus, but typing is not accepted.
    var isEditing by remember { mutableStateOf(false) }

    // This also runs once on first composition. Losing focus ends editing and hides the keyboard,
    // so moving away with the D-pad returns the field to read-only.
    LaunchedEffect(isFocused) {
        if (!isFocused) {
            isEditing = false
            keyboardController?.hide()
        }
    }

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        // D-pad center / Enter starts editing and shows the keyboard; Back leaves editing mode.
        modifier = modifier.onKeyEvent { keyEvent ->
            when {
                // Reacts on KeyUp, and only when not editing. While editing, Enter falls through
                // to the text field.
                !isEditing && (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter) && keyEvent.type == KeyEventType.KeyUp -> {
                    isEditing = true
                    keyboardController?.show()
                    true
                }
                // Back is consumed only while editing, and only on KeyDown. When not editing it is
                // not handled here, so a first Back leaves editing and a later one is left to
                // other handlers.
                isEditing && keyEvent.key == Key.Back && keyEvent.type == KeyEventType.KeyDown -> {
                    isEditing = false
                    keyboardController?.hide()
                    true
                }
                else -> false
            }
        },
        readOnly = !isEditing,
        placeholder = placeholder,
        visualTransformation = visualTransformation,
        singleLine = singleLine,
        interactionSource = interactionSource,
        shape = RoundedCornerShape(10.dp),
        colors = colors
    )
}

/**
 * Square button that flips password masking. It shows the VisibilityOff icon while the password is
 * visible and the Visibility icon while it is masked, and turns to the accent colour when focused.
 */
@Composable
private fun ManualEyeButton(
    dp: (Int) -> Dp,
    visible: Boolean,
    onToggle: () -> Unit,
    fillColor: Color,
    accentColor: Color,
) {
    var focused by remember { mutableStateOf(false) }
    // A single shape is shared by the clip and the border, so both use the same corner radius.
    val eyeShape = RoundedCornerShape(dp(10))
    // onFocusChanged sits before clickable so it sees that node's focus changes; placed after it,
    // focused would stay false and the highlight would never show.
    Box(
        modifier = Modifier
            .size(dp(50))
            .clip(eyeShape)
            .background(if (focused) accentColor.copy(alpha = 0.18f) else fillColor)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) accentColor else Color.White.copy(alpha = 0.18f),
                shape = eyeShape,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // The icon tint follows focus, with the accent colour when focused and dim white
        // otherwise.
        Icon(
            imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = "Toggle password visibility",
            modifier = Modifier.size(dp(18)),
            tint = if (focused) accentColor else Color.White.copy(alpha = 0.55f),
        )
    }
}

// No-op: returns the modifier unchanged.
private fun Modifier.flexShrink0(): Modifier = this
