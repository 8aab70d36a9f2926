package com.solderel.tv.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// ─── Builds the QR for the payment URL and stores it in the state ─────────────────────────
internal fun updateQrBitmap(payUrl: String, qrBitmap: MutableState<Bitmap?>) {
    // Each call replaces the stored bitmap with whatever generateQr (QROnboardingScreen) returns.
    qrBitmap.value = generateQr(payUrl)
}
