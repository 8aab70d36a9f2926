/*
 * Shows a full-screen TV prompt asking whether to turn on profiles, with a branded header, a list
 * of four feature rows and two large action buttons. Every size passes through a local scale
 * function, so the layout shrinks or grows together with the screen. Pressing Yes launches a
 * coroutine that saves two preference flags and then calls onEnable. Pressing No saves only the
 * asked flag and then calls onSkip. The back key calls onDismiss and writes nothing. Initial focus
 * goes to the Yes button.
 */
package com.solderel.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.R
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.launch

/**
 * One row of the feature list. The two keys are resolved through I18n.t while composing, so the
 * row text follows the current language.
 */
private data class Feature(
    val icon: ImageVector,
    val color: Color,
    val titleKey: String,
    val subKey: String,
)

/**
 * The screen only reports the user's choice through the three callbacks and leaves navigation to
 * the caller. With the default onDismiss, a back press is still consumed by the BackHandler but
 * has no effect.
 */
@Composable
fun ProfileAskScreen(onEnable: () -> Unit, onSkip: () -> Unit, onDismiss: () -> Unit = {}) {
    val context = LocalContext.current
    // Kept in remember so recomposition reuses one AppPreferences for as long as the screen stays
    // in composition.
    val prefs = remember { AppPreferences(context) }
    // This scope is cancelled when the screen leaves composition, so the preference writes
    // launched from the buttons last no longer than the screen does.
    val scope = rememberCoroutineScope()

    // Attached to the Yes button below and requested once in the LaunchedEffect, so the remote
    // starts on Yes.
    val yesFocus = remember { FocusRequester() }
    val c = kenanColors

    val cfg = LocalConfiguration.current
    val sh = cfg.screenHeightDp
    val sw = cfg.screenWidthDp
    // The design targets 1280x720 dp, and taking the smaller ratio keeps everything inside both
    // dimensions. At 960x540 the scale is 0.75. At 1280x800 it is min(1.11, 1.0) = 1.0, so the
    // extra height goes unused.
    val tvScale = minOf(sh / 720f, sw / 1280f)
    // Scales a design value and never returns less than 1. At scale 0.75, f(38f) gives 28.5. At
    // scale 0.5, f(1f) would give 0.5 and is raised to 1.
    fun f(v: Float) = (v * tvScale).coerceAtLeast(1f)
    // Takes 90% of the screen width with an upper limit of 1140 dp, and this limit does not scale.
    // At sw 960 this gives 864 dp. At sw 1920, 1728 is cut down to 1140.
    val contentW = (sw * 0.90f).coerceAtMost(1140f).dp
    // Width of the button column: 40% of the screen with an upper limit of 460 dp. At sw 960 this
    // gives 384 dp. It sits inside contentW, and the feature column takes whatever is left.
    val panelW = (sw * 0.40f).coerceAtMost(460f).dp

    // Back only calls onDismiss. Neither preference is written, so the asked flag keeps its
    // earlier value.
    BackHandler { onDismiss() }

    // Runs once when the screen first enters composition. If requestFocus throws, for example
    // because the requester is not yet attached to a node, the exception is swallowed and the
    // screen simply starts without initial focus.
    LaunchedEffect(Unit) {
        try { yesFocus.requestFocus() } catch (_: Exception) {}
    }

    // Rebuilt on every recomposition. The list order is the order of the rows on screen.
    val features = listOf(
        Feature(Icons.Rounded.PlayCircle, Color(0xFF3B82F6), "profileAsk.f1", "profileAsk.f1sub"),
        Feature(Icons.Rounded.Favorite, Color(0xFFEC4899), "profileAsk.f2", "profileAsk.f2sub"),
        Feature(Icons.Rounded.Person, Color(0xFF8B5CF6), "profileAsk.f3", "profileAsk.f3sub"),
        Feature(Icons.Rounded.Settings, Color(0xFF10B981), "profileAsk.f4", "profileAsk.f4sub"),
    )

    // Fills the screen with the theme background and centres the whole content block in both
    // directions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg0),
        contentAlignment = Alignment.Center,
    ) {
        // Stacks the branding header above the two-column body, with a scaled gap between them.
        Column(
            verticalArrangement = Arrangement.spacedBy(f(36f).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Top bar ──
            Column(
                verticalArrangement = Arrangement.spacedBy(f(10f).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(f(18f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An 80 box with 4 of padding on each side leaves 72 inside, which is the size
                    // of the logo image. At any scale s, 80s − 8s = 72s, so the logo always fits
                    // exactly.
                    Box(
                        modifier = Modifier
                            .size(f(80f).dp)
                            .background(Color(0xFFD4A820).copy(alpha = 0.12f), RoundedCornerShape(f(20f).dp))
                            .padding(f(4f).dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // ContentScale.Fit keeps the drawable's aspect ratio inside the clipped
                        // rounded square.
                        Image(
                            painter = painterResource(R.drawable.logo),
                            contentDescription = "Orbit Player Logo",
                            modifier = Modifier
                                .size(f(72f).dp)
                                .clip(RoundedCornerShape(f(16f).dp)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(f(4f).dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(f(10f).dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The brand name is a literal string and does not go through I18n,
                            // unlike the rest of the screen's text.
                            Text(
                                text = "Orbit Player",
                                fontSize = f(38f).sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = c.textPrimary,
                                letterSpacing = (-1).sp,
                            )
                            // Gold gradient badge. Its corner radius is a fixed 6 dp rather than
                            // scaled, while its padding is scaled.
                            Box(
                                modifier = Modifier
                                    .background(
                                        Brush.linearGradient(
                                            listOf(Color(0xFFD4A820), Color(0xFFB8861A))
                                        ),
                                        RoundedCornerShape(6.dp)
                                    )
                                    .padding(horizontal = f(10f).dp, vertical = f(3f).dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "PRO", fontSize = f(13f).sp, fontWeight = FontWeight.ExtraBold,
                                    color = Color(0xFF1A1000), letterSpacing = 1.sp
                                )
                            }
                        }
                    }
                }

                // Tagline framed by a short horizontal rule on each side. The two rules scale in
                // width but stay 1 dp high.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(f(8f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.width(f(28f).dp).height(1.dp).background(c.textMuted.copy(alpha = 0.4f)))
                    Text(
                        "PREMIUM STREAMING",
                        fontSize = f(11f).sp,
                        fontWeight = FontWeight.SemiBold,
                        color = c.textMuted,
                        letterSpacing = 3.sp,
                    )
                    Box(modifier = Modifier.width(f(28f).dp).height(1.dp).background(c.textMuted.copy(alpha = 0.4f)))
                }
            }

            // ── Two Column Layout ──
            Row(
                modifier = Modifier.width(contentW),
                horizontalArrangement = Arrangement.spacedBy(f(56f).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left: features
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(f(24f).dp),
                ) {
                    // Title and description. The title can use at most two lines and, without an
                    // overflow setting, is clipped. The description ends with an ellipsis after
                    // three lines.
                    Column(verticalArrangement = Arrangement.spacedBy(f(8f).dp)) {
                        Text(
                            I18n.t("profileAsk.title"),
                            fontSize = f(42f).sp,
                            fontWeight = FontWeight.Black,
                            color = c.textPrimary,
                            lineHeight = f(50f).sp,
                            letterSpacing = (-1).sp,
                            maxLines = 2,
                        )
                        Text(
                            I18n.t("profileAsk.desc"),
                            fontSize = f(15f).sp,
                            color = c.textSecondary,
                            lineHeight = f(22f).sp,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }

                    // One row per entry of features, in list order, each spaced by a scaled gap.
                    Column(verticalArrangement = Arrangement.spacedBy(f(20f).dp)) {
                        for (feature in features) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(f(18f).dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The tile reuses the feature colour twice: a faint 12% alpha fill
                                // and a 30% alpha border, with the icon drawn at full colour on
                                // top.
                                Box(
                                    modifier = Modifier
                                        .size(f(62f).dp)
                                        .background(feature.color.copy(alpha = 0.12f), RoundedCornerShape(f(16f).dp))
                                        .border(1.dp, feature.color.copy(alpha = 0.3f), RoundedCornerShape(f(16f).dp)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        feature.icon, null,
                                        modifier = Modifier.size(f(28f).dp),
                                        tint = feature.color,
                                    )
                                }
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(f(4f).dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // The title is limited to one line with the default clipping.
                                    // The subtitle below uses an ellipsis instead.
                                    Text(
                                        I18n.t(feature.titleKey),
                                        fontSize = f(20f).sp,
                                        fontWeight = FontWeight.Bold,
                                        color = c.textPrimary,
                                        letterSpacing = (-0.2).sp,
                                        maxLines = 1,
                                    )
                                    Text(
                                        I18n.t(feature.subKey),
                                        fontSize = f(15f).sp,
                                        color = c.textMuted,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }

                // Right: actions
                Column(
                    modifier = Modifier.width(panelW),
                    verticalArrangement = Arrangement.spacedBy(f(14f).dp),
                ) {
                    // YES
                    TvButton(
                        onClick = { scope.launch { enableProfile(prefs, onEnable) } },
                        modifier = Modifier.fillMaxWidth().height(f(112f).dp),
                        focusRequester = yesFocus,
                        cornerRadius = f(22f).dp,
                        focusColor = Color(0xFF2563EB),
                        backgroundColor = Color(0xFF3B82F6),
                    ) {
                        // Content row of the Yes button. Its horizontal padding is scaled to match
                        // the scaled button corners.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = f(22f).dp),
                            horizontalArrangement = Arrangement.spacedBy(f(18f).dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(f(64f).dp)
                                    .background(Color.White.copy(alpha = 0.18f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Rounded.HowToReg, null, modifier = Modifier.size(f(34f).dp), tint = Color.White)
                            }
                            // The weight lets the text column take the free width, which pushes
                            // the chevron to the right edge.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(f(4f).dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(I18n.t("profileAsk.yes"), fontSize = f(21f).sp, fontWeight = FontWeight.ExtraBold, color = Color.White, maxLines = 1)
                                // The second line reuses the general profile.add string rather
                                // than a profileAsk key.
                                Text(I18n.t("profile.add"), fontSize = f(14f).sp, color = Color.White.copy(alpha = 0.65f), maxLines = 1)
                            }
                            Icon(Icons.Rounded.ChevronRight, null, modifier = Modifier.size(f(28f).dp), tint = Color.White.copy(alpha = 0.6f))
                        }
                    }

                    // NO
                    TvButton(
                        onClick = { scope.launch { skipProfile(prefs, onSkip) } },
                        modifier = Modifier.fillMaxWidth().height(f(112f).dp),
                        cornerRadius = f(22f).dp,
                        focusColor = c.bg2,
                        backgroundColor = c.bg3,
                    ) {
                        // Same layout as the Yes button. This button has no focusRequester, so it
                        // can only receive focus through D-pad navigation.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = f(22f).dp),
                            horizontalArrangement = Arrangement.spacedBy(f(18f).dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The circle uses bg3, the same colour as the button's unfocused
                            // background, so it blends in until the button takes focus and
                            // switches to bg2.
                            Box(
                                modifier = Modifier
                                    .size(f(64f).dp)
                                    .background(c.bg3, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Rounded.PlayArrow, null, modifier = Modifier.size(f(34f).dp), tint = c.textSecondary)
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(f(4f).dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(I18n.t("profileAsk.no"), fontSize = f(21f).sp, fontWeight = FontWeight.ExtraBold, color = c.textPrimary, maxLines = 1)
                                Text(I18n.t("profileAsk.detail"), fontSize = f(14f).sp, color = c.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Icon(Icons.Rounded.ChevronRight, null, modifier = Modifier.size(f(28f).dp), tint = c.textMuted)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs inside the coroutine launched by the Yes button. It first turns profiles on, then marks the
 * question as asked. Each write has its own try, so a failure in the first still allows the
 * second. onEnable is called even if both writes fail.
 */
private suspend fun enableProfile(prefs: AppPreferences, onEnable: () -> Unit) {
    try { prefs.setProfileEnabled(true) } catch (_: Exception) {}
    try { prefs.setHasAskedProfile(true) } catch (_: Exception) {}
    onEnable()
}

/**
 * Runs inside the No button's coroutine. It marks the question as asked and leaves the
 * profile-enabled setting untouched. Any exception from the write is dropped, and onSkip runs in
 * every case.
 */
private suspend fun skipProfile(prefs: AppPreferences, onSkip: () -> Unit) {
    try { prefs.setHasAskedProfile(true) } catch (_: Exception) {}
    onSkip()
}
