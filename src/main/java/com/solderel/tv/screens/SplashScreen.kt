/*
 * Shows a full-screen splash that plays a sound once, runs a staggered entrance animation, then
 * fades everything out and calls onFinished. Six remembered Animatable values drive alpha, scale
 * and offset modifiers, and each frame of an animation recomposes the parts that read them. One
 * LaunchedEffect starts independent coroutines on a composition-bound scope, each waiting its own
 * delay from the same start. The timeline runs like this: content and logo start at 0 ms, the
 * title at 700 ms, the tagline at 1100 ms, and the exit fade at 5000 ms, so onFinished runs near
 * 5700 ms. The MediaPlayer lives in a DisposableEffect and is released when the screen leaves
 * composition.
 */
package com.solderel.tv.screens

import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The root background, the card behind the logo and the fill behind the badge text use these three
 * colours.
 */
private val SPLASH_BG  = Color(0xFF0D1320)
private val CARD_BG    = Color(0xFF141E30)
private val BADGE_BG   = Color(0xFFF59E0B)

/**
 * onFinished defaults to a no-op. It runs at most once, only after the exit fade completes.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit = {}) {
    val context = LocalContext.current

    // ── Animation states ──────────────────────────────────────────────────────
    val bgAlpha       = remember { Animatable(0f) }
    // Starting at 0.08 rather than 0 keeps the first frames small but visible. A damping ratio
    // below 1 lets the spring overshoot 1 briefly before it settles.
    val logoScale     = remember { Animatable(0.08f) }
    val textAlpha     = remember { Animatable(0f) }
    // The value is read as dp in offset, so animating 14 to 0 slides the title block up by 14 dp.
    val textOffY      = remember { Animatable(14f) }
    val tagAlpha      = remember { Animatable(0f) }
    // This alpha wraps the whole tree, background included, so fading it to 0 blanks the entire
    // screen.
    val exitAlpha     = remember { Animatable(1f) }

    // Coroutines on this scope outlive the LaunchedEffect block, which returns right after
    // launching them. All of them are cancelled when SplashScreen leaves composition, and if that
    // happens before about 5700 ms, onFinished is never called.
    val scope = rememberCoroutineScope()

    // ── Play splash sound ─────────────────────────────────────────────────────
    DisposableEffect(Unit) {
        // create returns null when the resource cannot be prepared, and an exception also yields
        // null. Either way the animation proceeds without sound.
        val mp: MediaPlayer? = try {
            MediaPlayer.create(context, R.raw.splash_sound)?.also { it.start() }
        } catch (_: Exception) { null }
        // The player is only released here, never stopped earlier, so the sound may play on until
        // disposal.
        onDispose {
            try { mp?.release() } catch (_: Exception) {}
        }
    }

    // ── Animation sequence ────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // BG fade-in
        scope.launch { bgAlpha.animateTo(1f, tween(400, easing = FastOutSlowInEasing)) }

        // Logo spring-pop
        scope.launch {
            // A spring has no fixed duration, so the time it takes to settle depends on its
            // stiffness and damping, not on a tween length.
            logoScale.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 200f))
        }

        // Text slides up (after logo starts)
        scope.launch {
            delay(700)
            // These two child launches run the fade and the slide in parallel over the same 500 ms
            // window, from 700 ms to 1200 ms.
            launch { textAlpha.animateTo(1f, tween(500, easing = FastOutSlowInEasing)) }
            launch { textOffY.animateTo(0f, tween(500, easing = FastOutSlowInEasing)) }
        }

        // Tagline appears last
        scope.launch {
            // The tagline starts 400 ms after the title begins and is fully faded in at 1600 ms.
            delay(1100)
            tagAlpha.animateTo(1f, tween(500, easing = FastOutSlowInEasing))
        }

        // Wait 5s, then fade out and finish
        scope.launch {
            delay(5000)
            // onFinished is reached only when this animateTo returns normally. A cancellation
            // throws out of the coroutine first.
            exitAlpha.animateTo(0f, tween(700, easing = LinearEasing))
            onFinished()
        }
    }

    // ── UI ────────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(exitAlpha.value)
            .background(SPLASH_BG),
        contentAlignment = Alignment.Center
    ) {
        // bgAlpha fades this content column, not the outer background, which is painted at full
        // opacity from the first frame. Child opacity multiplies, so the title shows at bgAlpha ×
        // textAlpha × exitAlpha.
        Column(
            modifier = Modifier.alpha(bgAlpha.value),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Logo with card background
            Box(
                modifier = Modifier.size(300.dp),
                contentAlignment = Alignment.Center
            ) {
                // Card behind the logo, scaled together with it
                Box(
                    modifier = Modifier
                        .size(270.dp)
                        .scale(logoScale.value)
                        .background(CARD_BG, RoundedCornerShape(63.dp))
                )
                // Actual logo
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = "Kenan IPTV Logo",
                    modifier = Modifier
                        .size(216.dp)
                        .scale(logoScale.value)
                )
            }

            Spacer(modifier = Modifier.height(45.dp))

            // App name + PRO badge
            Column(
                modifier = Modifier
                    .alpha(textAlpha.value)
                    .offset(y = textOffY.value.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Kenan IPTV",
                        color = Color.White,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp
                    )
                    // PRO badge, nudged down slightly
                    Box(
                        modifier = Modifier
                            .offset(y = 2.dp)
                            .background(BADGE_BG, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    ) {
                        Text(
                            text = "PRO",
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 3.sp
                        )
                    }
                }

                // The tagline's visible opacity is 0.35 times tagAlpha times every alpha above it.
                Spacer(modifier = Modifier.height(15.dp))

                // Tagline
                Text(
                    text = "PREMIUM STREAMING",
                    color = Color.White.copy(alpha = 0.35f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 7.5.sp,
                    modifier = Modifier.alpha(tagAlpha.value)
                )
            }
        }
    }
}
