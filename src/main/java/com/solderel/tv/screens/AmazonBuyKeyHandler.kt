package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Confirm-key interceptor on the Amazon BUY CTA. Returns `true` to stop propagation
 * (we want to fire the purchase only — BACK still bubbles to the default handler).
 */
internal class AmazonBuyKeyHandler(
    private val triggerAmazonBuy: () -> Unit,
    private val amzBuyFocused: MutableState<Boolean>,
    private val iapBusy: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        if (ev.type != KeyEventType.KeyDown) return false
        if (!amzBuyFocused.value || iapBusy.value) return false
        if (
            ev.key == Key.Enter ||
            ev.key == Key.NumPadEnter ||
            ev.key == Key.DirectionCenter ||
            ev.key == Key.ButtonA ||
            ev.key == Key.ButtonSelect
        ) {
            triggerAmazonBuy()
            return true
        }
        return false
    }
}
