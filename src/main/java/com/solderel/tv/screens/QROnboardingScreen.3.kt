package com.solderel.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.inter

/**
 * This form is stateless, and the caller owns every field value, visibility flag and message.
 * activeTab == 1 shows the name and URL pair; any other value shows the four-field server form.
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

    // The first field of each tab shares this requester. Only one branch of the if/else is
    // composed at a time, so it is attached to at most one field.
    val rootFocus = remember { FocusRequester() }

    // Según activeTab, se pide foco al primer campo disponible.
    LaunchedEffect(activeTab) {
        // The wait gives the newly composed branch time to attach rootFocus before the request.
        // requestFocus throws while no node holds the requester, and the empty catch drops that.
        // Each tab change restarts this effect and cancels any pending request.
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
                // Weights 1 : 1.6 split the row after the 12 dp gap, giving about 38% to the name
                // and 62% to the URL.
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
                // Weights 1 : 1.4 give about 42% to the name and 58% to the server.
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
                        // The field takes whatever width remains after the eye button and the 6 dp
                        // gap.
                        Box(modifier = Modifier.weight(1f)) {
                            ManualField(
                                dp = dp,
                                label = I18n.t("amazon.onboarding.field.password"),
                                value = xtPass, onValueChange = onXtPassChange,
                                obscure = !xtPassVisible,
                                textWhite = darkNavy, glassWhite = gold
                            )
                        }
                        ManualEyeButton(dp, xtPassVisible, onXtPassToggle, darkNavy, gold)
                    }
                }
            }
        }

        if (successMessage != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF44336).copy(alpha = 0.13f), RoundedCornerShape(dp(8)))
                    .border(1.dp, Color(0xFFF44336).copy(alpha = 0.55f), RoundedCornerShape(dp(8)))
                    .padding(horizontal = dp(12), vertical = dp(8)),
                horizontalArrangement = Arrangement.spacedBy(dp(8)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The scaled dp value is reused as sp, so the text size follows the same scaling
                // function as the layout.
                Text("⚠", color = Color(0xFFFF6B6B), fontSize = dp(14).value.sp, fontWeight = FontWeight.Bold)
                Text(successMessage, color = Color(0xFFFF6B6B), fontSize = dp(12).value.sp, fontFamily = inter, lineHeight = dp(16).value.sp)
            }
        }

        val submitFocus = remember { FocusRequester() }
        var submitFocused by remember { mutableStateOf(false) }

        // Devolver foco al botón cuando termina de conectar
        LaunchedEffect(connecting, successMessage) {
            // This effect also runs on first composition, so the submit button grabs focus at 80
            // ms. The 150 ms effect above then moves focus to the first field, and the field wins
            // on first show. After that, focus returns here whenever connecting is false and
            // connecting or successMessage changes.
            if (!connecting) {
                kotlinx.coroutines.delay(80)
                try {
                    submitFocus.requestFocus()
                } catch (e: Exception) {
                }
            }
        }

        // onFocusChanged comes before focusRequester and focusable so it observes this row's own
        // focus state. Clicks are ignored while connecting or while errorMessage is non-null, but
        // the row stays focusable.
        Row(
            modifier = Modifier
                .fillMaxWidth().height(dp(48))
                .clip(RoundedCornerShape(dp(10)))
                .let {
                    // errorMessage takes priority over the focus highlight for the background. The
                    // border still follows submitFocused on its own.
                    val bg = when {
                        errorMessage != null -> Color(0xFF4CAF50)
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
                .focusable()
                .clickable(enabled = !connecting && errorMessage == null) { onSubmit() }
                .padding(horizontal = dp(16)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The spinner and its 10 dp spacer are composed only while connecting, so the label
            // stays centred when idle.
            if (connecting) {
                CircularProgressIndicator(modifier = Modifier.size(dp(16)), color = Color.White, strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(dp(10)))
            }
            // The first matching case wins. errorMessage overrides everything, and progressText is
            // shown only while connecting; otherwise it falls back to the generic connecting
            // label.
            val btnText = when {
                errorMessage != null -> "✓  $errorMessage"
                connecting && progressText != null -> progressText
                connecting -> I18n.t("amazon.onboarding.connecting")
                else       -> I18n.t("amazon.onboarding.submit")
            }
            Text(btnText, color = Color.White, fontSize = dp(14).value.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
        }
    }
}
