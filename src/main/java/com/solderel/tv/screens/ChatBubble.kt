/*
 * Draws one chat message as a bubble followed by its results as focusable rows, and builds the
 * handler that decides what tapping a result does. ChatBubble only reports taps through
 * onMessageClick. The handler closes the chat and hands the result to PendingPlayCache before it
 * plays or navigates.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton

/**
 * One chat message: the text in a bubble (the user's on the right), then its results as
 * focusable rows; the row whose id is [focusResultId] takes focus when shown.
 */
@Composable
fun ChatBubble(
    message: ChatMessage,
    colBg1: Long,
    colBg2: Long,
    colBg3: Long,
    colPrimary: Long,
    colTextSec: Long,
    focusResultId: String,
    onMessageClick: (ChatResult) -> Unit,
) {
    // Any role other than "user" is drawn on the left with colBg3.
    val isUser = message.role == "user"
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // The bubble is capped at 560 dp wide, so long texts wrap.
        Text(
            text = message.text,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.widthIn(max = 560.dp)
                .background(Color(if (isUser) colPrimary else colBg3), RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
        // Each row keeps its own FocusRequester at its place in the loop.
        message.results.forEach { r ->
            val fr = remember { FocusRequester() }
            TvButton(
                onClick = { onMessageClick(r) },
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().height(56.dp).padding(top = 6.dp),
                focusRequester = fr,
                backgroundColor = Color(colBg2),
                cornerRadius = 10.dp,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // colBg1 shows behind the logo while Coil loads it, or when it does not load.
                    AsyncImage(model = r.logo, contentDescription = null,
                        modifier = Modifier.size(40.dp).background(Color(colBg1), RoundedCornerShape(6.dp)))
                    Text(r.name, color = Color.White, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    // The label key comes from the type: "movie" gives "home.result.movie".
                    Text(I18n.t("home.result.${r.type}"), color = Color(colTextSec), fontSize = 11.sp)
                }
            }
            // Keyed on the id, the request runs once when the matching row first appears.
            // runCatching swallows the exception requestFocus throws when the requester is not
            // attached yet.
            if (r.id == focusResultId) LaunchedEffect(r.id) { runCatching { fr.requestFocus() } }
        }
    }
}

/**
 * What a chat result does: a channel, movie or series is handed over in PendingPlayCache and its
 * screen opened (a channel plays directly); a sport result opens the sport picker; a suggestion
 * goes back into the input field.
 */
fun onMessageClick(
    onPlayDirect: (String) -> Unit,
    onClose: () -> Unit,
    inputText: MutableState<String>,
    showSportPicker: MutableState<Boolean>,
    onNavigate: (String) -> Unit,
): (ChatResult) -> Unit = { r ->
    when (r.type) {
        "channel" -> { PendingPlayCache.pushChannel(r); onClose(); onPlayDirect(r.url) }
        "movie" -> { PendingPlayCache.pushMovie(r); onClose(); onNavigate("ai_movies") }
        "series" -> { PendingPlayCache.pushSeries(r); onClose(); onNavigate("ai_series") }
        "sport" -> showSportPicker.value = true
        else -> inputText.value = r.name
    }
}
