/*
 * Renders the lifetime PRO offer: a feature list, the price with an optional struck-through
 * original, and Buy, Restore and Close buttons. Screen state lives in remembered MutableState
 * holders that are handed, as holders, to the purchase, restore and price-loading helpers, which
 * write them back while this composable reads them to draw. iapBusy and restoring together form
 * one busy flag that disables Buy and Restore and turns the status line into progress text.
 * BuildConfig.IS_AMAZON chooses the Buy button per build, while Restore and the startup price
 * check are the same on both builds.
 */
package com.solderel.tv.screens

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.BuildConfig
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.ProBadgeGold
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.launch

// Was PRO freischaltet: I18n-Schlüssel und Symbol je Zeile.
private val FEATURES = listOf(
    FeatureDef("paywall.featureLive", Icons.Rounded.LiveTv),
    FeatureDef("paywall.featureVod", Icons.Rounded.Movie),
    FeatureDef("paywall.featurePlaylists", Icons.Rounded.GridView),
    FeatureDef("paywall.featureProfiles", Icons.Rounded.FamilyRestroom),
)

/**
 * Lifetime PRO: the price (store, then the backend's geo price), BUY (RevenueCat on the Play
 * build, Amazon IAP on the Amazon build), restore (store, then the backend's purchase check) and
 * close. A purchase or restore that succeeds stores the paid flag and calls [onPurchased].
 */
@Composable
fun PaywallScreen(onClose: () -> Unit, onPurchased: () -> Unit) {
    val ctx = LocalContext.current
    // Requires the composition's context to be the Activity itself; the cast throws
    // ClassCastException for any other Context, such as a wrapper.
    val activity = ctx as Activity
    val colors = kenanColors
    // Remembered so that recompositions reuse one AppPreferences instead of building a new one
    // each time.
    val prefs = remember { AppPreferences(ctx) }
    val scope = rememberCoroutineScope()

    // Null until the LaunchedEffect below reads it, so a Restore pressed before that passes a
    // holder that still holds null.
    val deviceMac = remember { mutableStateOf<String?>(null) }
    val displayPrice = remember { mutableStateOf("") }
    val originalPrice = remember { mutableStateOf("") }
    val iapBusy = remember { mutableStateOf(false) }
    val iapError = remember { mutableStateOf<String?>(null) }
    // Progress text from the Amazon purchase; while busy it takes the place of the generic wait
    // text in the status line.
    val iapStage = remember { mutableStateOf<String?>(null) }
    val restoring = remember { mutableStateOf(false) }
    // Holds "ok", "fail" or free text; the first two are mapped to translated messages below, and
    // anything else is shown as it is.
    val restoreResult = remember { mutableStateOf<String?>(null) }
    val amzBuyFocused = remember { mutableStateOf(false) }

    // remember without keys builds this handler once, so it keeps the onPurchased passed on the
    // first composition even if the caller later passes another.
    val buyPlay = remember { PaywallScreenLambda5(activity, scope, displayPrice, ctx, prefs, onPurchased, restoreResult, restoring) }
    // Busy is set and the old error cleared before the purchase starts, so the buttons disable and
    // the stale message disappears at once.
    val triggerAmazonBuy: () -> Unit = {
        scope.launch {
            iapBusy.value = true
            iapError.value = null
            runAmazonPurchase(ctx, prefs, onPurchased, iapError, iapBusy, iapStage)
        }
    }

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        deviceMac.value = prefs.getDeviceMac()
        // Preise laden und prüfen, ob das Backend das Gerät schon als bezahlt kennt.
        PaywallScreenLambda6(scope, displayPrice, originalPrice, restoring, ctx, prefs, onPurchased).invoke()
    }
    BackHandler(onBack = onClose)

    val busy = iapBusy.value || restoring.value
    // An Amazon purchase error wins over a restore result; for example, iapError null and
    // restoreResult "fail" give the paywall.restoreFail text, while both null leave message null.
    val message = iapError.value ?: when (val r = restoreResult.value) {
        "ok" -> I18n.t("paywall.restoreOk")
        "fail" -> I18n.t("paywall.restoreFail")
        else -> r
    }

    Box(Modifier.fillMaxSize().background(colors.bg0), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(I18n.t("paywall.title"), color = ProBadgeGold, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))
            for (f in FEATURES) {
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(f.icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(22.dp))
                    Text(I18n.t(f.key), color = colors.textPrimary, fontSize = 16.sp, modifier = Modifier.padding(start = 12.dp))
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Before the prices load, both strings are empty, so only the blank current price
                // is laid out.
                if (originalPrice.value.isNotBlank()) {
                    Text(originalPrice.value, color = colors.textMuted, fontSize = 18.sp, textDecoration = TextDecoration.LineThrough)
                }
                Text(displayPrice.value, color = colors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            Text(I18n.t("paywall.lifetime"), color = colors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))
            // Buy takes the focus once the price check ends: a disabled button cannot take it.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                if (BuildConfig.IS_AMAZON) {
                    // Besides its click, this button records its own focus in amzBuyFocused and
                    // hands key events in the preview phase first to AmazonBuyKeyHandler, together
                    // with the buy action and iapBusy.
                    TvButton(
                        onClick = triggerAmazonBuy,
                        modifier = Modifier.size(width = 220.dp, height = 52.dp)
                            .onFocusChanged { amzBuyFocused.value = it.isFocused }
                            .onPreviewKeyEvent { AmazonBuyKeyHandler(triggerAmazonBuy, amzBuyFocused, iapBusy).invoke(it) },
                        enabled = !busy, hasTVPreferredFocus = !busy, backgroundColor = ProBadgeGold,
                    ) { PaywallLabel(I18n.t("paywall.buy"), Color.Black) }
                } else {
                    TvButton(onClick = buyPlay, modifier = Modifier.size(width = 220.dp, height = 52.dp),
                        enabled = !busy, hasTVPreferredFocus = !busy, backgroundColor = ProBadgeGold) {
                        PaywallLabel(I18n.t("paywall.buy"), Color.Black)
                    }
                }
                // Restore runs in the screen's coroutine scope, so leaving the screen cancels it.
                TvButton(
                    onClick = { scope.launch { paywallRestore(prefs, ctx, onPurchased, restoring, restoreResult, deviceMac) } },
                    modifier = Modifier.size(width = 220.dp, height = 52.dp), enabled = !busy, backgroundColor = colors.bg2,
                ) { PaywallLabel(I18n.t("paywall.restore"), colors.textPrimary) }
                // Close is not tied to busy, unlike Buy and Restore, so the screen can be left
                // while a purchase or restore is running.
                TvButton(onClick = onClose, modifier = Modifier.size(width = 160.dp, height = 52.dp), backgroundColor = colors.bg2) {
                    PaywallLabel(I18n.t("close"), colors.textSecondary)
                }
            }
            Spacer(Modifier.height(16.dp))
            // While busy, the line shows the stage or the wait text in the secondary colour;
            // otherwise it shows the message in the warning colour, and a null message hides the
            // line.
            val status = if (busy) iapStage.value ?: I18n.t("paywall.wait") else message
            if (status != null) Text(status, color = if (busy) colors.textSecondary else colors.warning, fontSize = 14.sp)
        }
    }
}

/**
 * Centres a bold label in all of the space its button gives it.
 */
@Composable
private fun PaywallLabel(text: String, color: Color) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
