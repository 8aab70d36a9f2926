/*
 * Builds a MAC-style string from the device's ANDROID_ID: hex digits only, zero-padded or cut to
 * 12, uppercased, paired with colons.
 */
package com.solderel.tv.lib

import android.content.Context
import android.provider.Settings

fun buildMacFromAndroidId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?: "SOLDEREL00"
    return androidId
        .replace(Regex("[^a-fA-F0-9]"), "")
        .padEnd(12, '0')
        .take(12)
        .uppercase()
        .chunked(2)
        .joinToString(":")
}
