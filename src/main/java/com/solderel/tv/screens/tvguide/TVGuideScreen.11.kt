package com.solderel.tv.screens.tvguide

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solderel.tv.R
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// ─── Constants ────────────────────────────────────────────────────────────────

private val PX_PER_MIN: Dp = 3.dp   // 180dp per hour
private val HeaderHeight: Dp = 64.dp
private val TIMELINE_HEIGHT: Dp = 32.dp
private val GROUP_WIDTH: Dp = 160.dp
private val ROW_HEIGHT: Dp = 72.dp
private val HOURS_TO_SHOW = 12
/**
 * At 3dp per minute, one press moves about 26⅔ minutes.
 */
private val PX_PER_KEY_PRESS: Dp = 80.dp

// Spacing / radius aliases
private val SpSm: Dp = 8.dp
private val SpMd: Dp = 12.dp
private val SpLg: Dp = 16.dp
private val SpXl: Dp = 24.dp
private val RdSm: Dp = 6.dp
private val RdMd: Dp = 10.dp

// ─── Data Classes ─────────────────────────────────────────────────────────────

data class EpgProgramItem(
    val id: String,
    val title: String,
    val start: Long,   // epoch ms
    val end: Long,     // epoch ms
)

// ─── Composables ──────────────────────────────────────────────────────────────

// ── Header ────────────────────────────────────────────────────────────────────

@Composable
private fun GuideHeader(colors: KenanColors, onGoHome: () -> Unit) {
    /**
     * A single flag drives the background, the border and the icon tint of the home button.
     */
    var homeFocused by remember { mutableStateOf(false) }

    // ── Dynamic date & live clock ──
    val currentLang = I18n.currentLang
    /**
     * Recomputed only when I18n.currentLang changes. The tag is passed to Locale.forLanguageTag as
     * it stands.
     */
    val locale      = remember(currentLang) { Locale.forLanguageTag(currentLang) }
    /**
     * Not keyed, and uses the device default locale rather than the app language. "HH:mm" is
     * 24-hour in every locale.
     */
    val clockFmt    = remember { SimpleDateFormat("HH:mm",           Locale.getDefault()) }
    val dateFmt     = remember(locale) { SimpleDateFormat("EEE, dd. MMM", locale) }
    var currentTime by remember { mutableStateOf(clockFmt.format(Date())) }
    /**
     * Keyed on locale so a language switch re-seeds the date in the new format. The clock state
     * above is not re-seeded this way.
     */
    var currentDate by remember(locale) { mutableStateOf(dateFmt.format(Date())) }
    /**
     * Keyed on Unit, so the loop starts once when the header enters composition and is cancelled
     * when it leaves. It keeps the formatter and state it captured on that first run.
     */
    LaunchedEffect(Unit) {
        while (true) {
            val now   = Date()
            currentTime = clockFmt.format(now)
            currentDate = dateFmt.format(now)
            // With a 30 s tick, the minute shown can trail the wall clock by up to about 30 s.
            delay(30_000L)
        }
    }

    val homeBg by animateColorAsState(
        targetValue   = if (homeFocused) colors.bg3 else colors.bg2,
        animationSpec = tween(120),
        label         = "backBg",
    )

    /**
     * Both side sections take weight 1f, so they share leftover width equally and the clock column
     * stays centred.
     */
    Row(
        modifier            = Modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .background(colors.bg1)
            .padding(horizontal = SpXl),
        verticalAlignment   = Alignment.CenterVertically,
    ) {
        // ── Left: Logo + Badge, divider, screen title ─────────────────────────
        Row(
            modifier            = Modifier.weight(1f),
            verticalAlignment   = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpMd),
        ) {
            // The brand name is shown as text beside the logo, so the image carries no
            // description.
            AsyncImage(
                model               = R.drawable.logo,
                contentDescription  = null,
                modifier            = Modifier.size(42.dp).clip(RoundedCornerShape(RdMd)),
                contentScale        = ContentScale.Crop,
            )
            Row(
                verticalAlignment   = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text       = "Lumen Play",
                    color      = colors.textPrimary,
                    fontSize   = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Box(
                    modifier = Modifier
                        .background(Color(0xFFD4A820), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("PRO", color = Color(0xFF1A1000), fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
                }
            }

            // ── Divider ───────────────────────────────────────────────────────
            Box(Modifier.size(width = 1.dp, height = 18.dp).background(colors.bg4))

            // Kotlin's uppercase() is locale-invariant (Locale.ROOT), so language-specific casing
            // rules are not applied.
            Text(
                text       = I18n.t("nav.tvguide").uppercase(),
                color      = colors.textMuted,
                fontSize   = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
        }

        // ── Center: live clock + date ─────────────────────────────────────────
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text          = currentTime,
                color         = colors.textPrimary,
                fontSize      = 24.sp,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Text(
                text     = currentDate,
                color    = colors.textMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 1.dp),
            )
        }

        // ── Right: Home button ────────────────────────────────────────────────
        Box(
            modifier         = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(RdMd))
                    .background(homeBg)
                    .then(if (homeFocused) Modifier.border(2.dp, colors.focusBorder, RoundedCornerShape(RdMd)) else Modifier)
                    .onFocusChanged { homeFocused = it.isFocused }
                    .clickable { onGoHome() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Home,
                    contentDescription = "Home",
                    modifier = Modifier.size(20.dp),
                    tint = if (homeFocused) colors.textPrimary else colors.textMuted,
                )
            }
        }
    }
}
