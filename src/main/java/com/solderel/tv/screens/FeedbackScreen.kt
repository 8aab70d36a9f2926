/*
 * Shows a full-screen TV feedback view: it builds a query URL from the language, app version,
 * device identifier, platform and the optional pl/pf values, turns it into a QR bitmap with ZXing,
 * and draws it under a title. A close button sits in the top-right corner. The URL and the bitmap
 * are each built once, through key-less remember blocks, when the screen enters composition. Focus
 * moves to the close button after a short delay. The Back key, Enter/OK on the button and a click
 * all call onClose. If QR generation fails, the white frame is drawn empty.
 */
package com.solderel.tv.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.solderel.tv.BuildConfig
import com.solderel.tv.lib.FeedbackI18n
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors

import java.net.URLEncoder

import kotlinx.coroutines.delay

/**
 * QR-Code-Feedback-Screen fuer Android TV.
 *
 * Zeigt einen QR-Code mit der Feedback-URL (Sprache, App-Version, Geraete-MAC,
 * Plattform), den der Nutzer mit dem Handy scannt.
 */
@Composable
fun FeedbackScreen(
    onClose: () -> Unit,
    deviceMac: String,
    appVersion: String,
    pl: String?,
    pf: String?,
) {
    // lang is read on every composition, but only its first value reaches the remembered URL, so a
    // language change while the screen is open does not change the QR content.
    val colors = kenanColors
    val lang = I18n.currentLang

    // Remembered so that the same requester survives recompositions; FbCloseButton attaches it to
    // the button's modifier chain.
    val closeFocusRequester = remember { FocusRequester() }

    // Zurueck-Taste schliesst den Screen.
    BackHandler(onBack = onClose)

    // Fokus nach kurzer Verzoegerung auf den Schliessen-Button setzen.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a laid-out node; the delay
        // gives layout time to attach it, and runCatching swallows the error if it is still
        // unattached.
        delay(150)
        runCatching { closeFocusRequester.requestFocus() }
    }

    // Without keys, later changes to appVersion, deviceMac, pl or pf do not rebuild the URL. enc
    // maps null to an empty string, so every key is always present: pl = null yields "&pl=", and a
    // value "a b" becomes "a+b" under form encoding.
    val url = remember {
        fun enc(v: String?): String = URLEncoder.encode(v ?: "", "UTF-8")
        val platform = if (BuildConfig.IS_AMAZON) "amazon" else "androidtv"
        // The base URL comes from the system property solderel.feedback when it is set, otherwise
        // from the built-in default; the query string is appended in either case.
        System.getProperty("solderel.feedback", "https://api.app-feedback.example/feedback") + "?lang=${enc(lang)}&v=${enc(appVersion)}" +
            "&dev=${enc(deviceMac)}&platform=${enc(platform)}&pl=${enc(pl)}" +
            "&pf=${enc(pf)}"
    }

    // Schlaegt die QR-Erzeugung fehl, wird der Screen ohne QR-Code angezeigt.
    val qrBitmap: Bitmap? = remember {
        // runCatching turns any exception from encoding or bitmap creation into null, and the
        // Image below is then skipped.
        runCatching { generateFeedbackQr(url) }.getOrNull()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg0),
        contentAlignment = Alignment.Center,
    ) {
        // Schliessen oben rechts.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(40.dp),
        ) {
            FbCloseButton(
                colors = colors,
                focusRequester = closeFocusRequester,
                contentDescription = FeedbackI18n.t("close"),
                onClick = onClose,
            )
        }

        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = FeedbackI18n.t("title"),
                color = colors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.W800,
            )

            Spacer(modifier = Modifier.height(28.dp))

            // Weisser Rahmen hinter dem QR-Code.
            Box(
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .padding(20.dp),
            ) {
                // With a null bitmap the white box keeps only its 20 dp padding, leaving a small
                // blank frame under the title.
                if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "QR",
                        modifier = Modifier
                            .size(300.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                }
            }
        }
    }
}

/**
 * D-Pad-fokussierbarer Schliessen-Button mit Fokus-Ring.
 */
@Composable
private fun FbCloseButton(
    colors: KenanColors,
    focusRequester: FocusRequester,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // This local flag drives the background, border width, border color and icon tint, so the
    // focused look depends entirely on onFocusChanged updating it.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) colors.primary else colors.bg2)
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) colors.focusBorder else colors.bg3,
                shape = RoundedCornerShape(12.dp),
            )
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                // Richtungstasten werden verschluckt, Enter/OK schliesst.
                when (event.key) {
                    // Arrow keys are consumed in both key phases, so focus cannot move away from
                    // the screen's only focusable element.
                    Key.DirectionUp, Key.DirectionDown,
                    Key.DirectionLeft, Key.DirectionRight -> true
                    // onClick runs only on KeyDown, but the KeyUp is consumed too, so the event
                    // never reaches the clickable handler below and each press closes once.
                    Key.Enter, Key.DirectionCenter -> {
                        if (event.type == KeyEventType.KeyDown) onClick()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = contentDescription,
            tint = if (focused) Color.White else colors.textSecondary,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * Erzeugt den QR-Code als 400x400-Bitmap (dunkle Module, weisser Grund).
 * Wirft eine Ausnahme, falls ZXing die URL nicht kodieren kann.
 */
private fun generateFeedbackQr(url: String): Bitmap {
    // Medium error correction with a two-module quiet zone; QRCodeWriter scales the modules to
    // fill the requested 400x400 size.
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 2,
    )
    val writer = QRCodeWriter()
    val size = 400
    val bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
    // RGB_565 has no alpha channel, which is enough for two opaque colors at half the memory of
    // ARGB_8888.
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    // All 400 × 400 = 160,000 pixels are written one by one: set matrix bits get the dark color
    // and clear bits get white.
    for (x in 0 until size) {
        for (y in 0 until size) {
            // dunkles Navy-Schwarz statt reinem Schwarz
            bmp.setPixel(x, y, if (bitMatrix[x, y]) 0xFF050510.toInt() else 0xFFFFFFFF.toInt())
        }
    }
    return bmp
}
