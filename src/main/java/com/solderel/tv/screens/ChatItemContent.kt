/*
 * Draws one lazy-list item: the element at the index becomes a ChatBubble with the stored colours
 * and focus id, and its clicks go to a handler built by onMessageClick.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChatItemContent(
    private val items: List<Any?>,
    private val colBg1: Long,
    private val colBg2: Long,
    private val colBg3: Long,
    private val colPrimary: Long,
    private val colTextSec: Long,
    private val focusResultId: String,
    private val onPlayDirect: (String) -> Unit,
    private val onClose: () -> Unit,
    private val onNavigate: (String) -> Unit,
    private val inputText: MutableState<String>,
    private val showSportPicker: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every element of items must be a ChatMessage; any other value, including null, makes the
        // cast throw.
        val message = items[index] as ChatMessage
        // The handler is rebuilt only when one of the three callbacks changes; inputText and
        // showSportPicker are not keys, so passing new state objects keeps the old handler.
        val onMessageClick = remember(onPlayDirect, onClose, onNavigate) {
            onMessageClick(
                onPlayDirect,
                onClose,
                inputText,
                showSportPicker,
                onNavigate
            )
        }
        ChatBubble(
            message = message,
            colBg1 = colBg1,
            colBg2 = colBg2,
            colBg3 = colBg3,
            colPrimary = colPrimary,
            colTextSec = colTextSec,
            focusResultId = focusResultId,
            onMessageClick = onMessageClick
        )
    }
}
