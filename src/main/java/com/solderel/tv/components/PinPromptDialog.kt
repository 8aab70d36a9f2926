/*
 * Shows a full-screen modal that asks for a four-digit PIN on an on-screen numpad driven by D-pad
 * keys, plus an optional second overlay that takes an eight-digit recovery code. Digit presses
 * build the PIN in local state, and the fourth digit starts a coroutine that checks it through
 * ParentalControl. ParentalControl also supplies the attempts left, the lockout time remaining and
 * a tick flow that refreshes those counts. A wrong PIN raises a shake flag, which drives a dot
 * animation and clears the entry after 380 ms. A lockout blocks digit input and is polled every
 * 500 ms until it ends. Success with either the PIN or the recovery code calls onSuccess, and
 * hiding the PIN dialog afterwards is left to the caller through visible.
 */
package com.solderel.tv.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Parental Control — PIN PROMPT. Modal PIN 4 chiffres au pavé numérique
 * (D-pad : LEFT/RIGHT déplace focus, UP/DOWN saute de ligne). Shake + reset à
 * 4 digits incorrects. Lockout après essais ratés, avec countdown en direct.
 */
@Composable
fun PinPromptDialog(
    visible: Boolean,
    title: String = I18n.t("parental.pinTitle"),
    subtitle: String? = null,
    allowRecovery: Boolean = false,
    /** Si true, vérifie SANS activer le 'session unlock'. */
    noSession: Boolean = false,
    onCancel: () -> Unit,
    onSuccess: () -> Unit,
) {
    // Returning before any remember call drops all local state while hidden, so each time visible
    // turns true the PIN, shake flag and recovery input start empty and the lockout is read again.
    if (!visible) return
    val colors = kenanColors
    val scope = rememberCoroutineScope()

    val pin = remember { mutableStateOf("") }
    val shake = remember { mutableStateOf(false) }
    // Seeded from ParentalControl so a lockout still running when the dialog opens is shown and
    // enforced at once; 0 means no lockout.
    val lockoutMs = remember {
        mutableStateOf(if (ParentalControl.isLockedOut()) ParentalControl.getLockoutRemainingMs() else 0L)
    }
    val showRecovery = remember { mutableStateOf(false) }
    // Guards tryVerify so the auto-submit on the fourth digit and the ✓ key cannot run two checks
    // of the same PIN at the same time.
    val verifying = remember { mutableStateOf(false) }
    val recoveryInput = remember { mutableStateOf("") }
    val recoveryError = remember { mutableStateOf(false) }

    // tick is bumped on every failed or reset attempt; reading it lets the count update.
    val tick by ParentalControl.tick.collectAsState()
    // Reading tick inside derivedStateOf makes it a dependency, so getAttemptsRemaining is asked
    // again whenever the flow emits; without that read the value would be computed once and never
    // change.
    val remaining by remember { derivedStateOf { tick; ParentalControl.getAttemptsRemaining() } }
    // Used only to decide whether the attempts-left hint may show; digit entry itself is gated by
    // lockoutMs inside pressDigit.
    val canInput by remember { derivedStateOf { remaining < 3 && lockoutMs.value <= 0L } }

    // Lockout countdown — refresh toutes les 500 ms.
    LaunchedEffect(lockoutMs.value) {
        // Nothing to count down when no lockout is running.
        if (lockoutMs.value <= 0L) return@LaunchedEffect
        // The effect is keyed on the value, so each write below restarts it, and the loop stops
        // once 0 is written. For example, 2300 ms left becomes about 1800, then 1300, and so on
        // until isLockedOut reports false and 0 is stored.
        while (lockoutMs.value > 0L) {
            delay(500)
            // isLockedOut() resets the spent attempts once the lockout is over, so the hint clears.
            lockoutMs.value = if (ParentalControl.isLockedOut()) ParentalControl.getLockoutRemainingMs() else 0L
        }
    }
    // Checks a complete PIN, using the session-free check when noSession is set. Input that is not
    // four characters long is ignored, as is a call made while another check runs. The finally
    // clears verifying even if the check throws, though the exception still reaches the launching
    // coroutine. On failure this only raises shake, and clearing the digits is left to the shake
    // effect.
    suspend fun tryVerify(input: String) {
        if (input.length != 4 || verifying.value) return
        verifying.value = true
        val ok = try {
            if (noSession) ParentalControl.verifyPinWithoutSession(input) else ParentalControl.verifyPin(input)
        } finally {
            verifying.value = false
        }
        if (ok) {
            onSuccess()
        } else {
            shake.value = true
            // recompute lockout
            if (ParentalControl.isLockedOut()) {
                // Read after the failed attempt, so a lockout that this failure just started
                // begins counting down immediately.
                lockoutMs.value = ParentalControl.getLockoutRemainingMs()
            }
        }
    }

    // Appends one digit unless a lockout is running or four digits are already entered. The digit
    // that completes the PIN starts verification at once, so the ✓ key is optional. A wrong PIN
    // stays at four digits until the shake reset clears it, so presses during the 380 ms shake are
    // dropped.
    fun pressDigit(c: Char) {
        if (lockoutMs.value > 0L) return
        if (pin.value.length >= 4) return
        val next = pin.value + c
        pin.value = next
        if (next.length == 4) {
            scope.launch { tryVerify(next) }
        }
    }
    // Removes the last digit; on an empty PIN it does nothing.
    fun pressBackspace() {
        if (lockoutMs.value > 0L) return
        if (pin.value.isNotEmpty()) pin.value = pin.value.dropLast(1)
    }

    // Reset shake state after animation.
    LaunchedEffect(shake.value) {
        // The 380 ms matches the dot keyframe animation, so the entry clears just as the shake
        // ends; writing false restarts this effect, which then has nothing to do.
        if (shake.value) {
            delay(380)
            shake.value = false
            pin.value = ""
        }
    }

    // Premier digit reçoit le focus au mount : requestFocus() répété avec backoff
    // juste après le 1er frame.
    val firstFocusReq = remember { FocusRequester() }
    // Starts 150 ms after mount and calls requestFocus six times, 100 ms apart for the first two
    // and 200 ms after that, about 1.15 s in all. Exceptions are swallowed so a call made before
    // the key is attached does not crash the dialog.
    LaunchedEffect(Unit) {
        delay(150)
        repeat(6) { i ->
            try { firstFocusReq.requestFocus() } catch (_: Exception) {}
            delay(if (i < 2) 100 else 200)
        }
    }

    // Back press calls onCancel and taps outside are ignored. Turning off the platform width lets
    // the box below cover the whole screen as a dimmed backdrop.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .background(colors.bg1, RoundedCornerShape(24.dp))
                    .border(1.dp, colors.bg3, RoundedCornerShape(24.dp))
                    .padding(36.dp)
                    .width(420.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (subtitle != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(subtitle, color = colors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(18.dp))

                // PIN dots (shake on wrong). Groupés par 2 (2 + 2) → 4 cercles.
                val dotsOffsetX = remember { androidx.compose.animation.core.Animatable(0f) }
                // Restarts whenever shake changes but animates only on true. The dots snap to 0,
                // swing left 12, right 12, left 8 and right 8, then settle at 0 over 380 ms. The
                // offset is applied as whole pixels, not dp.
                LaunchedEffect(shake.value) {
                    if (shake.value) {
                        dotsOffsetX.snapTo(0f)
                        dotsOffsetX.animateTo(
                            targetValue = 0f,
                            animationSpec = androidx.compose.animation.core.keyframes {
                                durationMillis = 380
                                (-12f) at 47
                                12f at 140
                                (-8f) at 235
                                8f at 329
                                0f at 380
                            },
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.offset { androidx.compose.ui.unit.IntOffset(dotsOffsetX.value.toInt(), 0) },
                ) {
                    // A dot is filled once the PIN is longer than its index, and the second group
                    // uses index i + 2. With "123", both dots of the first group and the first dot
                    // of the second group are filled.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        repeat(2) { i ->
                            val filled = pin.value.length > i
                            Box(
                                Modifier.size(14.dp).clip(RoundedCornerShape(50))
                                    .background(if (filled) colors.primary else Color.Transparent)
                                    .border(2.dp, if (filled) colors.primary else colors.bg3, RoundedCornerShape(50)),
                            )
                        }
                    }
                    Spacer(Modifier.width(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        repeat(2) { i ->
                            val filled = pin.value.length > i + 2
                            Box(
                                Modifier.size(14.dp).clip(RoundedCornerShape(50))
                                    .background(if (filled) colors.primary else Color.Transparent)
                                    .border(2.dp, if (filled) colors.primary else colors.bg3, RoundedCornerShape(50)),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))

                // Status / hint line
                val hint = when {
                    // Priority is lockout, then wrong PIN, then attempts left. Seconds are rounded
                    // up so the wait never reads 0 while time remains: 1800 ms gives (1800 + 999)
                    // / 1000 = 2, and 1 ms gives 1.
                    lockoutMs.value > 0L -> I18n.t("parental.lockoutWait", mapOf("s" to ((lockoutMs.value + 999L) / 1000L).toString()))
                    shake.value -> I18n.t("parental.pinWrong")
                    // Shows the count only when fewer than 3 attempts remain and no lockout is
                    // running.
                    canInput && remaining < 3 -> I18n.t("parental.pinRemaining", mapOf("n" to remaining.toString()))
                    else -> null
                }
                // Wrong-PIN and lockout messages are drawn in red and the attempts count in the
                // secondary colour; when there is no hint, a taller spacer stands in for the text
                // line.
                if (hint != null) {
                    Text(
                        hint,
                        color = if (shake.value || lockoutMs.value > 0L) Color(0xFFFF6B6B) else colors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(10.dp))
                } else Spacer(Modifier.height(22.dp))

                // Numpad 4 × 3 — layout standard téléphone :
                //
                //   1 | 2 | 3
                //   4 | 5 | 6
                //   7 | 8 | 9
                //  ⌫  | 0 | ✓
                //
                // Chaque touche a `focusable()` + `onPreviewKeyEvent` pour capter
                // KeyUp DirectionCenter / Enter. Le 1er digit reçoit le focus au mount.
                val digitRows = listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the "1" key gets the focus requester, making it the target of the
                    // mount-time focus loop; label[0] turns each one-character label into the Char
                    // that pressDigit appends.
                    digitRows.forEachIndexed { rowIdx, rowDigits ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            rowDigits.forEachIndexed { colIdx, label ->
                                NumpadKey(
                                    text = label,
                                    requester = if (rowIdx == 0 && colIdx == 0) firstFocusReq else null,
                                    onPress = { pressDigit(label[0]) },
                                    colors = colors,
                                )
                            }
                        }
                    }
                    // Dernière rangée : [⌫] [0] [✓]
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Backspace passes no label; NumpadKey draws an icon for it instead.
                        NumpadKey(text = null, requester = null, isBackspace = true, onPress = { pressBackspace() }, colors = colors)
                        NumpadKey(text = "0", requester = null, onPress = { pressDigit('0') }, colors = colors)
                        // Touche "valider" — confirme le PIN courant. Sans effet si
                        // moins de 4 chiffres.
                        NumpadKey(
                            text = "✓",
                            requester = null,
                            onPress = {
                                if (pin.value.length == 4 && !shake.value && lockoutMs.value <= 0L) {
                                    // Beyond tryVerify's length check, this also refuses during
                                    // the shake and during a lockout, so the wrong PIN still shown
                                    // while shaking cannot be submitted again. A check already in
                                    // progress is stopped by the verifying flag.
                                    scope.launch { tryVerify(pin.value) }
                                }
                            },
                            colors = colors,
                        )
                    }
                }

                // The forgot button only opens the recovery overlay, and the PIN dialog stays
                // composed beneath it.
                if (allowRecovery) {
                    Spacer(Modifier.height(14.dp))
                    PinTextButton(
                        text = I18n.t("parental.forgot"),
                        onPress = { showRecovery.value = true },
                        bg = Color.Transparent,
                        border = Color.Transparent,
                        fg = colors.textSecondary,
                    )
                }
                Spacer(Modifier.height(10.dp))
                PinTextButton(
                    text = I18n.t("common.cancel"),
                    onPress = onCancel,
                    bg = Color.Transparent,
                    border = colors.bg3,
                    fg = colors.textSecondary,
                )
            }
        }
    }

    // ── RECOVERY overlay ──
    if (showRecovery.value) {
        // Composed after the PIN dialog so it appears on top of it. Its back press and Cancel only
        // hide the overlay and return to the numpad.
        Dialog(
            onDismissRequest = { showRecovery.value = false },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.background(colors.bg1, RoundedCornerShape(24.dp))
                        .border(1.dp, colors.bg3, RoundedCornerShape(24.dp))
                        .padding(36.dp).width(480.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(I18n.t("parental.recoveryTitle"), color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    Text(I18n.t("parental.recoveryDesc"),
                        color = colors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(20.dp))
                    // Champ input simple — code de récupération à 8 chiffres, tapé au clavier.
                    val recoveryFocus = remember { FocusRequester() }
                    // Same focus retry as the numpad: the first try comes after 200 ms, then four
                    // tries in all spaced 100 ms and then 150 ms, with exceptions swallowed.
                    LaunchedEffect(Unit) {
                        delay(200)
                        repeat(4) { i -> try { recoveryFocus.requestFocus() } catch (_: Exception) {}; delay(if (i < 1) 100 else 150) }
                    }
                    // onValueChange keeps digits only, at most eight, so a pasted "12-34 5678 9"
                    // becomes "12345678"; any edit also clears the error border and message.
                    BasicTextField(
                        value = recoveryInput.value,
                        onValueChange = { v ->
                            val cleaned = v.filter { c -> c.isDigit() }.take(8)
                            recoveryInput.value = cleaned
                            if (recoveryError.value) recoveryError.value = false
                        },
                        modifier = Modifier
                            .focusable()
                            .focusRequester(recoveryFocus)
                            .background(colors.bg2, RoundedCornerShape(12.dp))
                            .border(3.dp, if (recoveryError.value) Color(0xFFDC2626) else colors.focusBorder.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 24.dp, vertical = 14.dp)
                            .width(300.dp),
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = colors.textPrimary,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            letterSpacing = 6.sp,
                            textAlign = TextAlign.Center,
                        ),
                    )
                    if (recoveryError.value) {
                        Spacer(Modifier.height(10.dp))
                        Text(I18n.t("parental.recoveryWrong"), color = Color(0xFFFCA5A5), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        PinTextButton(I18n.t("common.cancel"), onPress = { showRecovery.value = false }, bg = Color.Transparent, border = colors.bg3, fg = colors.textSecondary)
                        PinTextButton(
                            text = I18n.t("common.confirm"),
                            onPress = {
                                scope.launch {
                                    // The code is sent whatever its length. On success the overlay
                                    // is hidden before onSuccess runs; on failure the input is
                                    // kept so it can be corrected. Input and error live in the
                                    // parent, so they also survive cancelling and reopening the
                                    // overlay.
                                    val code = recoveryInput.value
                                    val ok = ParentalControl.verifyRecoveryCode(code)
                                    if (ok) {
                                        showRecovery.value = false
                                        onSuccess()
                                    } else {
                                        recoveryError.value = true
                                    }
                                }
                            },
                            bg = colors.primary,
                            border = colors.primary,
                            fg = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/** Une touche du numpad. Gère DirectionCenter / Enter / NumPadEnter via KeyUp. */
@Composable
private fun NumpadKey(
    text: String?,
    requester: FocusRequester?,
    onPress: () -> Unit,
    colors: KenanColors,
    isBackspace: Boolean = false,
) {
    // Focus reported by onFocusChanged drives the background, the text colour and the border, so
    // the key follows D-pad focus.
    val isFocused = remember { mutableStateOf(false) }
    val bg = if (isFocused.value) colors.primary else colors.bg2
    val fg = if (isFocused.value) Color.White else colors.textPrimary

    // The optional requester comes first so requestFocus reaches the focusable further down, and
    // onFocusChanged sits before focusable to observe it. Only KeyUp of the centre and Enter keys
    // triggers onPress and is consumed, which gives one press per key release. Arrow keys pass
    // through, so default focus movement walks between the keys.
    val baseMod = (if (requester != null) Modifier.focusRequester(requester) else Modifier)
        .size(width = 60.dp, height = 44.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(bg)
        .border(3.dp, if (isFocused.value) colors.focusBorder else Color.Transparent, RoundedCornerShape(12.dp))
        .onFocusChanged { isFocused.value = it.isFocused }
        .focusable()
        .onPreviewKeyEvent { ev ->
            if (ev.type == KeyEventType.KeyUp &&
                (ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter)
            ) {
                onPress(); true
            } else false
        }
    Box(modifier = baseMod, contentAlignment = Alignment.Center) {
        // The backspace key draws an icon and ignores text; on other keys a null text shows as an
        // empty label.
        if (isBackspace) {
            Icon(Icons.Default.Backspace, contentDescription = "Backspace",
                modifier = Modifier.size(18.dp), tint = fg)
        } else {
            Text(text ?: "", color = fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Focusable text button for the dialog's secondary actions, pressed with the same KeyUp centre or
 * Enter handling as NumpadKey. When focused, it swaps the given border for the theme focus border
 * and makes the background fully opaque.
 */
@Composable
private fun PinTextButton(
    text: String,
    onPress: () -> Unit,
    bg: Color,
    border: Color,
    fg: Color,
) {
    val isFocused = remember { mutableStateOf(false) }
    val baseMod = Modifier
        .clip(RoundedCornerShape(10.dp))
        .background(if (isFocused.value) bg.copy(alpha = 1f) else bg)
        .border(3.dp, if (isFocused.value) kenanColors.focusBorder else border, RoundedCornerShape(10.dp))
        .padding(horizontal = 18.dp, vertical = 8.dp)
        .onFocusChanged { isFocused.value = it.isFocused }
        .focusable()
        .onPreviewKeyEvent { ev ->
            if (ev.type == KeyEventType.KeyUp &&
                (ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter)
            ) {
                onPress(); true
            } else false
        }
    Box(modifier = baseMod, contentAlignment = Alignment.Center) {
        Text(text, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
