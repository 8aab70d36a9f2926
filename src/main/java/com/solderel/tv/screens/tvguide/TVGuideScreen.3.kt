package com.solderel.tv.screens.tvguide

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.delay

/**
 * Search field of the TV guide: its focus handling, keyboard control, clear button and query text.
 */
@Composable
private fun GuideSearchField(
    colors: KenanColors,
    query: String,
    onQueryChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var searchActive by remember { mutableStateOf(false) }
    var borderFocused by remember { mutableStateOf(false) }
    var innerFocusHeld by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Activation resets innerFocusHeld so each session waits for the text field to take focus
    // again. The field only exists after searchActive turns true, so the first 80 ms delay gives
    // it time to compose and attach focusRequester. runCatching absorbs the exception requestFocus
    // throws if it is still unattached. The keyboard is shown after a further 80 ms.
    LaunchedEffect(searchActive) {
        if (searchActive) {
            innerFocusHeld = false
            delay(80)
            runCatching { focusRequester.requestFocus() }
            delay(80)
            keyboard?.show()
        } else {
            innerFocusHeld = false
            keyboard?.hide()
        }
    }

    // Back is intercepted only after the text field has held focus. Before that, Back falls
    // through to outer handlers.
    BackHandler(enabled = searchActive && innerFocusHeld) {
        searchActive = false
        keyboard?.hide()
    }

    val borderColor by animateColorAsState(
        targetValue = if (borderFocused) colors.primary else colors.bg4,
        animationSpec = tween(120), label = "searchBorder",
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = SpXl, end = SpXl, bottom = SpSm)
            .clip(RoundedCornerShape(RdLg))
            .background(colors.bg2)
            .border(if (borderFocused) 1.5.dp else 1.dp, borderColor, RoundedCornerShape(RdLg))
            .onFocusChanged { focusState ->
                borderFocused = focusState.hasFocus
                // Focus leaving the row ends search only before the text field has taken focus.
                // Once innerFocusHeld is true, search stays open until Back, the IME search action
                // or the clear button.
                if (!focusState.hasFocus && searchActive && !innerFocusHeld) {
                    searchActive = false
                }
            }
            .clickable { searchActive = true }
            .padding(horizontal = SpMd, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpSm),
    ) {
        Icon(
            Icons.Default.Search, contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (borderFocused) colors.primary else colors.textMuted,
        )
        if (searchActive) {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { fs -> if (fs.isFocused) innerFocusHeld = true },
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    searchActive = false
                    keyboard?.hide()
                }),
                singleLine = true,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn beneath the inner field while the query is
                        // empty, so the cursor stays visible over it.
                        if (query.isEmpty()) {
                            Text(I18n.t("livetv.searchChannels"), color = colors.textMuted, fontSize = 14.sp)
                        }
                        inner()
                    }
                },
            )
        } else {
            // A whitespace-only query shows the muted placeholder while search is inactive.
            Text(
                text = query.ifBlank { I18n.t("livetv.searchChannels") },
                modifier = Modifier.weight(1f),
                color = if (query.isBlank()) colors.textMuted else colors.textPrimary,
                fontSize = 14.sp,
            )
        }
        // The clear button appears for any non-empty query, including whitespace-only text.
        if (query.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(RdSm))
                    .clickable {
                        // Closing search here also hides the keyboard through the LaunchedEffect
                        // above.
                        onQueryChange("")
                        searchActive = false
                    }
                    .padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Clear, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = colors.textMuted,
                )
            }
        }
    }
}
