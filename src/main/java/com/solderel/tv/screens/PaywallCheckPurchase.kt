package com.solderel.tv.screens

/** Notifies the host that the purchase check succeeded. */
internal suspend fun runPwCheckPurchase(onPurchased: () -> Unit) {
    onPurchased()
}
