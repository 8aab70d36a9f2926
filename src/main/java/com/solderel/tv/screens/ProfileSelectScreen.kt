/*
 * Renders the TV profile picker. It reads the stored profiles and the active profile id, shows a
 * spinner until they arrive, then lays out a header, one tile per profile, and an add tile while
 * fewer than four profiles exist. ProfileSelectScreen owns all shared state (the list, the active
 * id, the loading flag, the id being deleted and the profile whose menu is open) and hands plain
 * values and callbacks down to ProfileCard and AddProfileCard, which keep only their own focus
 * state. Choosing a tile stores its id as active before the profile goes to the caller, while
 * holding OK or long-pressing opens a dialog to edit, delete or cancel. Every size is a 1280x720
 * design value multiplied by one screen ratio, which the tiles receive as a function.
 */
package com.solderel.tv.screens

import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.solderel.tv.R
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileStorage
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.launch
import kotlin.math.min
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.delay
import androidx.compose.material.icons.rounded.Add
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Composes the whole selection screen and leaves navigation to its callbacks; the only writes it
 * makes itself are the active profile id and profile deletion.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileSelectScreen(
    onProfileSelected: (TvProfile) -> Unit,
    onAddProfile: () -> Unit,
    onEdit: (TvProfile) -> Unit,
    onDisableProfileMode: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Both storage helpers are remembered so they are built once per composition rather than on
    // every recomposition. Profiles are read through prefs but deleted through storage, so the
    // list shown after a delete comes from the reload that follows it.
    val prefs = remember { AppPreferences(context) }
    val storage = remember { ProfileStorage(context) }
    val scope = rememberCoroutineScope()
    val kc = kenanColors
    val config = LocalConfiguration.current
    val baseSw = config.screenWidthDp.toFloat()
    val baseSh = config.screenHeightDp.toFloat()
    // ratio takes the tighter axis so the 1280x720 design fits without overflowing. For example, a
    // 960x540 dp screen gives min(540/720, 960/1280) = 0.75, and a 1280x600 dp screen gives
    // min(0.833, 1.0) ≈ 0.833.
    val ratio = min(baseSh / 720f, baseSw / 1280f)

    // Scales a size designed for a 1280x720 screen to the current screen
    fun profileSelectScale(value: Float): Dp = (value * ratio).dp

    // The base size is 28% of the screen height, capped at 200, before scaling. On a 960x540 dp
    // screen that is min(151.2, 200) = 151.2, which times 0.75 gives 113.4 dp.
    val cardWidth = profileSelectScale(min(0.28f * baseSh, 200f))
    // Adds 48 scaled design units to cardWidth; on the same 960x540 screen that is 36 + 113.4 =
    // 149.4 dp.
    val cardHeight = profileSelectScale(48f) + cardWidth

    val maxProfiles = 4
    var profiles by remember { mutableStateOf<List<TvProfile>>(emptyList()) }
    var activeId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Holds the single profile id whose avatar shows a spinner while a delete runs; null means no
    // delete is in progress.
    var deletingId by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the dialog for that profile. Every dialog button, dismissal and the
    // back key set it back to null.
    var menuProfile by remember { mutableStateOf<TvProfile?>(null) }

    // Recomputed from the current list on each recomposition. With 3 profiles the add tile and the
    // normal hint show; with 4 the add tile disappears and the hint key becomes
    // profile.selectHintMax.
    val canAdd = profiles.size < maxProfiles

    // Copies both values from prefs into state and only then clears loading. It runs once on first
    // composition and again after each delete. loading is never set back to true, so a reload
    // keeps the grid on screen instead of the spinner.
    suspend fun load() {
        profiles = prefs.getProfiles()
        activeId = prefs.getActiveProfileId()
        loading = false
    }

    // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    // Back is always consumed here. When onBack is null, pressing back only clears the menu state.
    BackHandler {
        menuProfile = null
        onBack?.invoke()
    }

    // Nothing below is composed until the first load finishes, so the grid never shows the empty
    // starting list before data arrives.
    if (loading) {
        Box(Modifier.fillMaxSize().background(Color(0xFF0A0A0F)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color(0xFF3B82F6))
        }
        return
    }

    // Layers from bottom to top are the full-screen gradient, a faint blue wash over the top half,
    // the content column, then the optional disable button and the dialog. Later children draw
    // above earlier ones.
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color(0xFF0A0A0F), Color(0xFF0F1020), Color(0xFF0D0D1A)))
            )
        )
        Box(
            Modifier.fillMaxWidth().fillMaxHeight(0.5f).background(
                Brush.verticalGradient(listOf(Color(0xFF3B82F6).copy(alpha = 0.1f), Color.Transparent))
            )
        )

        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // The top padding scales with screen height twice, first as 6% of the height and then
            // by ratio. At 540 dp that is 32.4 × 0.75 ≈ 24.3 dp.
            Column(
                Modifier.padding(top = profileSelectScale(baseSh * 0.06f), bottom = profileSelectScale(8f)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(profileSelectScale(6f))
            ) {
                Box(
                    Modifier
                        .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(profileSelectScale(24f)))
                        .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(profileSelectScale(24f)))
                        .padding(horizontal = profileSelectScale(28f), vertical = profileSelectScale(18f))
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(profileSelectScale(18f)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Box(
                                Modifier.size(profileSelectScale(72f)).background(
                                    Brush.radialGradient(listOf(Color(0xFF3B82F6).copy(alpha = 0.35f), Color.Transparent)),
                                    CircleShape
                                )
                            )
                            Image(
                                painter = painterResource(R.drawable.logo_header),
                                contentDescription = "Logo",
                                modifier = Modifier.size(profileSelectScale(58f)).clip(RoundedCornerShape(profileSelectScale(14f))),
                                contentScale = ContentScale.Fit
                            )
                        }
                        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(profileSelectScale(4f))) {
                            Row(horizontalArrangement = Arrangement.spacedBy(profileSelectScale(10f)), verticalAlignment = Alignment.CenterVertically) {
                                // Font sizes reuse the dp scale by taking the scaled dp number as
                                // the sp number, so 30 design units become 22.5 sp at ratio 0.75.
                                Text("Kenan", color = Color.White, fontSize = profileSelectScale(30f).value.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp)
                                Text("IPTV", color = Color.White.copy(alpha = 0.9f), fontSize = profileSelectScale(28f).value.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp)
                                Box(
                                    Modifier.background(Brush.horizontalGradient(listOf(Color(0xFFD4A820), Color(0xFFF5C842))), RoundedCornerShape(6.dp))
                                        .padding(horizontal = profileSelectScale(10f), vertical = 4.dp)
                                ) { Text("PRO", color = Color(0xFF1A1000), fontSize = profileSelectScale(12f).value.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp) }
                            }
                            Text("PREMIUM STREAMING", color = Color.White.copy(alpha = 0.5f), fontSize = profileSelectScale(12f).value.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
                        }
                    }
                }
                Spacer(Modifier.height(profileSelectScale(20f)))

                Text(I18n.t("profile.whoIsWatching"), color = Color.White, fontSize = profileSelectScale(36f).value.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.8).sp)
                Box(Modifier.width(profileSelectScale(60f)).height(3.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, Color(0xFF3B82F6), Color.Transparent)), RoundedCornerShape(50)))

                // The hint follows canAdd, so it changes in the same recomposition that adds or
                // hides the add tile.
                Text(
                    I18n.t(if (canAdd) "profile.selectHint" else "profile.selectHintMax"),
                    color = Color.White.copy(alpha = 0.4f), fontSize = profileSelectScale(16f).value.sp, letterSpacing = 0.2.sp
                )
            }

            // weight(1f) gives the tile area whatever height the header leaves. Tiles wrap to a
            // new row when they no longer fit across and are centred both ways, with 20 design
            // units between them.
            FlowRow(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .padding(horizontal = profileSelectScale(40f))
                    .padding(top = profileSelectScale(24f), bottom = profileSelectScale(40f)),
                horizontalArrangement = Arrangement.spacedBy(profileSelectScale(20f), Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(profileSelectScale(20f), Alignment.CenterVertically)
            ) {
                // The index is used only for the first-tile highlight fallback.
                profiles.forEachIndexed { index, profile: TvProfile ->
                    val isActive = profile.id == activeId
                    val isDeleting = deletingId == profile.id
                    // Without an active profile the first card is highlighted
                    val isHighlighted = isActive || (activeId.isNullOrEmpty() && index == 0)
                    // The arguments are positional: cardWidth lands in ProfileCard's avatarSize
                    // and cardHeight in its cardWidth. As a result the tile is cardHeight wide and
                    // its avatar square is cardWidth on each side.
                    ProfileCard(
                        profile,
                        isActive,
                        isDeleting,
                        isHighlighted,
                        cardWidth,
                        cardHeight,
                        { profileSelectScale(it) },
                        {
                            // The active id is written before onProfileSelected runs, so whatever
                            // the caller shows next can already read it. Both steps run in the
                            // screen's remembered coroutine scope, which is cancelled when the
                            // screen leaves composition.
                            scope.launch {
                                prefs.setActiveProfileId(profile.id)
                                onProfileSelected(profile)
                            }
                        },
                        { menuProfile = profile },
                        kc,
                    )
                }
                // AddProfileCard also takes its size first and its width second. Its icon tile
                // therefore matches the avatar size, and its width matches the profile tiles.
                if (canAdd) AddProfileCard(cardWidth, cardHeight, { profileSelectScale(it) }, onAddProfile)
            }
        }

        // The option to turn profile mode off appears only when there are no profiles. It is drawn
        // over the bottom of the screen inside the outer Box.
        if (profiles.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(bottom = profileSelectScale(36f)), contentAlignment = Alignment.BottomCenter) {
                TvButton(
                    onClick = onDisableProfileMode,
                    modifier = Modifier.widthIn(profileSelectScale(280f), profileSelectScale(420f)).height(profileSelectScale(58f)),
                    cornerRadius = profileSelectScale(16f),
                    backgroundColor = Color.White.copy(alpha = 0.07f),
                    focusColor = Color(0xFFEF4444).copy(alpha = 0.18f),
                    borderColor = Color.White.copy(alpha = 0.14f),
                    borderWidth = 1.dp,
                ) {
                    Box(Modifier.padding(horizontal = profileSelectScale(24f)), contentAlignment = Alignment.Center) {
                        Text(I18n.t("profile.disableProfileMode"), color = Color.White.copy(alpha = 0.6f), fontSize = profileSelectScale(16f).value.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        // The dialog exists only while menuProfile is set. Dismissing it by back or an outside tap
        // clears that state through onDismissRequest.
        menuProfile?.let { profile ->
            Dialog(onDismissRequest = { menuProfile = null }) {
                Box(
                    Modifier
                        .background(Color(0xFF1A1A2E), RoundedCornerShape(profileSelectScale(20f)))
                        .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(profileSelectScale(20f)))
                        .padding(profileSelectScale(24f))
                        .widthIn(min = profileSelectScale(300f))
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(profileSelectScale(10f))) {
                        Column(
                            Modifier.fillMaxWidth().padding(bottom = profileSelectScale(8f)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(profileSelectScale(12f))
                        ) {
                            // When avatarResId gives null, the initial letter is shown instead of
                            // an image.
                            val avatarRes = avatarResId(profile.avatarId)
                            Box(
                                Modifier.size(profileSelectScale(72f))
                                    .clip(RoundedCornerShape(profileSelectScale(12.960001f)))
                                    .background(Color(0xFF1E40AF).copy(alpha = 0.3f)),
                                contentAlignment = Alignment.Center
                            ) {
                                if (avatarRes != null) {
                                    Image(
                                        painter = painterResource(avatarRes),
                                        contentDescription = profile.name,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    // An empty name has no first character, so "?" is shown.
                                    Text(profile.name.firstOrNull()?.toString()?.uppercase() ?: "?", color = Color.White, fontSize = profileSelectScale(28f).value.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            Text(profile.name, color = Color.White, fontSize = profileSelectScale(20f).value.sp, fontWeight = FontWeight.Bold)
                        }

                        // The menu is cleared before onEdit is called, so the dialog is already
                        // gone when the caller takes over.
                        TvButton(
                            onClick = {
                                menuProfile = null
                                onEdit(profile)
                            },
                            modifier = Modifier.fillMaxWidth().height(profileSelectScale(52f)),
                            cornerRadius = profileSelectScale(12f),
                            backgroundColor = Color.White.copy(alpha = 0.05f),
                            focusColor = Color(0xFF3B82F6).copy(alpha = 0.2f),
                            borderColor = Color.White.copy(alpha = 0.1f),
                            borderWidth = 1.dp,
                        ) {
                            Text(I18n.t("profile.edit"), color = Color.White, fontSize = profileSelectScale(16f).value.sp, fontWeight = FontWeight.SemiBold)
                        }

                        // Delete is offered only with two or more profiles, so this dialog can
                        // never remove the last one.
                        if (profiles.size > 1) {
                            TvButton(
                                onClick = {
                                    menuProfile = null
                                    scope.launch {
                                        // The order matters. deletingId is set before the suspend
                                        // call so the tile shows its spinner during deleteProfile,
                                        // then it is cleared, then load() refreshes the list and
                                        // active id from prefs. If deleteProfile throws, the
                                        // following lines do not run and deletingId stays set.
                                        deletingId = profile.id
                                        storage.deleteProfile(profile.id)
                                        deletingId = null
                                        load()
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(profileSelectScale(52f)),
                                cornerRadius = profileSelectScale(12f),
                                backgroundColor = Color(0xFFEF4444).copy(alpha = 0.06f),
                                focusColor = Color(0xFFEF4444).copy(alpha = 0.2f),
                                borderColor = Color(0xFFEF4444).copy(alpha = 0.2f),
                                borderWidth = 1.dp,
                            ) {
                                Text(I18n.t("profile.delete"), color = Color(0xFFEF4444), fontSize = profileSelectScale(16f).value.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }

                        // Cancel only closes the menu; no profile state changes.
                        TvButton(
                            onClick = { menuProfile = null },
                            modifier = Modifier.fillMaxWidth().height(profileSelectScale(44f)),
                            cornerRadius = profileSelectScale(12f),
                            backgroundColor = Color.Transparent,
                            focusColor = Color.White.copy(alpha = 0.08f),
                        ) {
                            Text(I18n.t("common.cancel"), color = Color.White.copy(alpha = 0.5f), fontSize = profileSelectScale(14f).value.sp)
                        }
                    }
                }
            }
        }
    }
}

// Draws one profile tile with focus, selection and loading states.
@Composable
private fun ProfileCard(
    profile:      TvProfile,
    active:       Boolean,
    loadingPin:   Boolean,
    prefFocus:    Boolean,
    avatarSize:   Dp,
    cardWidth:    Dp,
    sp:           (Float) -> Dp,
    onSelect:     () -> Unit,
    onLongPress:  () -> Unit,
    colors:       KenanColors,
    ) {
    // isFocused drives every focused look below. keyHeld carries, across the KeyDown and KeyUp
    // events of a single press, whether OK was held long enough to repeat.
    var isFocused        by remember { mutableStateOf(false) }
    var keyHeld          by remember { mutableStateOf(false) }
    val focusRequester   = remember { FocusRequester() }
    val cardShape        = RoundedCornerShape(sp(20f))
    // Avatar corners are 18% of the avatar side; a 113.4 dp avatar gets about 20.4 dp corners.
    val avatarCorner     = avatarSize * 0.18f

    // Keyed on prefFocus, so it reruns only when the highlight flag changes. When the flag is true
    // it waits 150 ms and then requests focus. Any exception from requestFocus is ignored, which
    // leaves focus where it was.
    LaunchedEffect(prefFocus) {
        if (prefFocus) {
            delay(150)
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // Focus wins over active in all three when blocks, so a focused active tile looks like any
    // other focused tile apart from its badge and label.
    val cardBg = when {
        isFocused -> Color.White.copy(alpha = 0.10f)
        active    -> Color(0xFF3B82F6).copy(alpha = 0.10f)
        else      -> Color.Transparent
    }
    val borderColor = when {
        isFocused -> Color.White.copy(alpha = 0.60f)
        active    -> Color(0xFF3B82F6).copy(alpha = 0.40f)
        else      -> Color.Transparent
    }
    val borderWidth = when {
        isFocused -> 2.dp
        active    -> 1.5.dp
        else      -> 0.dp
    }

    Box(
        modifier = Modifier
            .width(cardWidth)
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                val isOk = event.key == Key.DirectionCenter || event.key == Key.Enter
                // On the first KeyDown repeatCount is 0, so keyHeld becomes false and the event is
                // returned unconsumed. Auto-repeated KeyDowns set keyHeld to true and are
                // consumed.
                if (event.type == KeyEventType.KeyDown && isOk) {
                    // A repeated KeyDown means the key is being held, which opens the menu on release.
                    keyHeld = event.nativeKeyEvent.repeatCount > 0
                    keyHeld
                } else if (event.type == KeyEventType.KeyUp && isOk) {
                    // KeyUp decides the action. After a held press it clears keyHeld and opens the
                    // menu; otherwise it selects. Either way the event is consumed, while other
                    // keys return false so D-pad moves still reach focus handling.
                    if (keyHeld) { keyHeld = false; onLongPress() } else onSelect()
                    true
                } else false
            }
            .pointerInput(Unit) {
                // Touch path: a tap selects just like Enter, and a long press opens the menu like
                // holding Enter.
                detectTapGestures(onLongPress = { onLongPress() }, onTap = { onSelect() })
            }
            .clip(cardShape)
            .background(cardBg, cardShape)
            .border(borderWidth, borderColor, cardShape)
            .scale(if (isFocused) 1.06f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier            = Modifier.padding(horizontal = sp(14f), vertical = sp(20f)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sp(12f)),
        ) {

            // ── Avatar image ──────────────────────────────────────────────
            Box(contentAlignment = Alignment.TopStart) {
                // The avatar, badge and spinner share one Box, so the badge and spinner overlay
                // the avatar square.
                Box(
                    modifier = Modifier
                        .size(avatarSize)
                        .clip(RoundedCornerShape(avatarCorner))
                        .background(Color(0xFF1E40AF).copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    val resId = avatarResId(profile.avatarId)
                    if (resId != null) {
                        Image(
                            painter            = painterResource(resId),
                            contentDescription = profile.name,
                            modifier           = Modifier.fillMaxSize(),
                            contentScale       = ContentScale.Crop,
                        )
                    } else {
                        // Fallback: first letter
                        val initial = profile.name.firstOrNull()?.toString()?.uppercase() ?: "?"
                        Text(
                            text       = initial,
                            color      = Color.White,
                            fontSize   = (avatarSize.value * 0.35f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Active checkmark badge
                if (active) {
                    // Aligned to the bottom-right and offset by 4 units, the badge sits partly
                    // outside the avatar's corner.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(sp(4f), sp(4f))
                            .size(sp(22f))
                            .background(Color(0xFF3B82F6), CircleShape)
                            .border(2.5.dp, Color(0xFF0A0A0F), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.Check, null, modifier = Modifier.size(sp(11f)), tint = Color.White)
                    }
                }

                // Loading spinner overlay
                if (loadingPin) {
                    // The overlay has the same size and corners as the avatar, so it covers it
                    // exactly while deletingId matches this profile.
                    Box(
                        modifier = Modifier
                            .size(avatarSize)
                            .clip(RoundedCornerShape(avatarCorner))
                            .background(Color.Black.copy(alpha = 0.70f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(sp(32f)),
                            color       = Color.White,
                            strokeWidth = 2.5.dp,
                        )
                    }
                }
            }

            // ── Name ──────────────────────────────────────────────────────
            Text(
                text      = profile.name,
                color     = Color.White,
                fontSize  = sp(15f).value.sp,
                fontWeight= FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines  = 2,
                overflow  = TextOverflow.Ellipsis,
                modifier  = Modifier.widthIn(max = sp(130f)),
            )

            // ── Active label ──────────────────────────────────────────────
            if (active) {
                // Shown only on the tile whose id equals the stored active id, not on the
                // fallback-highlighted first tile.
                Box(
                    modifier = Modifier
                        .background(Color(0xFF3B82F6).copy(alpha = 0.25f), RoundedCornerShape(20.dp))
                        .padding(horizontal = sp(10f), vertical = 3.dp),
                ) {
                    Text(
                        text = I18n.t("profile.activeProfile"),
                        color = Color(0xFF93C5FD), fontSize = sp(11f).value.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws the tile that starts profile creation. It has no long-press path: an OK release or a tap
 * each call onClick once.
 */
@Composable
private fun AddProfileCard(
    size: Dp,
    width: Dp,
    toDp: (Float) -> Dp,
    onClick: () -> Unit
) {
    // The requester is attached to the tile, but focus here comes only from D-pad movement or
    // touch.
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }

    val cardShape = RoundedCornerShape(toDp(20f))

    Box(
        modifier = Modifier
            .width(width)
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            // Activates on release of the D-pad center or Enter key
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp &&
                    (ev.key == Key.DirectionCenter || ev.key == Key.Enter)
                ) onClick()
                // Returns true only for a KeyUp of OK or Enter, the same condition that fired
                // onClick. KeyDown events and all other keys pass through.
                ev.type == KeyEventType.KeyUp &&
                    (ev.key == Key.DirectionCenter || ev.key == Key.Enter)
            }
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
            .clip(cardShape)
            .background(
                if (focused) Color.White.copy(alpha = 0.10f) else Color.Transparent,
                cardShape
            )
            .border(
                width = if (focused) 2.dp else 0.dp,
                color = Color.White.copy(alpha = 0.60f),
                shape = cardShape
            )
            .scale(if (focused) 1.04f else 1.0f),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = toDp(14f), vertical = toDp(20f)),
            verticalArrangement = Arrangement.spacedBy(toDp(12f)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Uses the same 18% corner ratio as the avatars, so the icon tile lines up with the
            // avatar squares beside it.
            val iconCorner = size * 0.18f
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(RoundedCornerShape(iconCorner))
                    .background(Color.White.copy(alpha = 0.06f))
                    // Dashed outline around the icon tile
                    .drawBehind {
                        // The dash pattern is 12 px drawn and 8 px gap in raw pixels, so dash
                        // length does not follow screen density. The 2 dp stroke width is
                        // converted with toPx.
                        drawRoundRect(
                            color = Color.White.copy(alpha = 0.22f),
                            cornerRadius = CornerRadius(iconCorner.toPx()),
                            style = Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f)
                            )
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // The plus icon is 35% of the tile side, the same share the initial letter takes
                // on profile avatars.
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.35f),
                    tint = Color.White.copy(alpha = 0.50f)
                )
            }
            Text(
                text = I18n.t("profile.add"),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = toDp(15f).value.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
