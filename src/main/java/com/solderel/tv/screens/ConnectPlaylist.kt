/*
 * Connects a playlist to this device and stores the result locally. It first reuses or creates a
 * stored MAC, then registers the device, asks the backend to validate the playlist, reads the
 * device status, and writes the playlist and subscription state into AppPreferences. Progress,
 * errors and success reach the caller only through the callbacks. Network calls run on
 * Dispatchers.IO and everything else runs in the caller's context. If validation fails or a
 * non-cancellation exception is thrown, the status and loading flags are cleared and nothing is
 * saved.
 */
package com.solderel.tv.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.buildMacFromAndroidId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun connectPlaylist(
    prefs: AppPreferences,
    ctx: Context,
    pl: PlaylistData,
    onConnected: () -> Unit,
    onSetLoadingStatus: (String?) -> Unit,
    onSetErrorMsg: (String) -> Unit,
    onSetLoading: (Boolean) -> Unit,
    onSetSuccessMsg: (String) -> Unit
) {
    // Get or create MAC address
    val mac = prefs.getDeviceMac() ?: run {
        // The MAC is generated only when none is stored yet, and is then persisted so later
        // connects send the same one.
        val newMac = buildMacFromAndroidId(ctx)
        prefs.setDeviceMac(newMac)
        newMac
    }

    try {
        withContext(Dispatchers.IO) {
            // The result of registration is not checked; validation runs next whatever it returns.
            registerDeviceQuietly(mac)
        }

        // type is always sent, while each null field is left out of the map instead of being sent
        // as null.
        val playlistPayload = buildMap<String, Any?> {
            put("type", pl.type)
            pl.name?.let { put("name", it) }
            pl.url?.let { put("url", it) }
            pl.xtreamServer?.let { put("xtreamServer", it) }
            pl.xtreamUsername?.let { put("xtreamUsername", it) }
            pl.xtreamPassword?.let { put("xtreamPassword", it) }
        }

        val validateBody = mapOf(
            "mac" to mac,
            "playlist" to playlistPayload
        )

        // Validating playlist
        onSetLoadingStatus(I18n.t("amazon.onboarding.status.validating"))

        val validateRes = withContext(Dispatchers.IO) {
            connectDeviceResponse(validateBody)
        }

        // A body that is not a map counts as empty, so success becomes false and the generic error
        // is shown.
        val responseMap = validateRes.body() as? Map<String, Any> ?: emptyMap()
        val success = responseMap["success"] as? Boolean ?: false
        val apiError = responseMap["error"] as? String

        if (!success) {
            onSetErrorMsg(apiError ?: I18n.t("amazon.onboarding.err.generic"))
            onSetLoadingStatus(null)
            onSetLoading(false)
            return
        }

        // Fetching device status
        onSetLoadingStatus(I18n.t("amazon.onboarding.status.fetching"))

        val statusRes = withContext(Dispatchers.IO) {
            fetchDeviceStatus(mac)
        }

        // If statusRes is null or has no device, deviceData is null and the locally entered pl is
        // saved with default subscription values.
        val deviceData = statusRes?.body()?.device

        // Saving session
        onSetLoadingStatus(I18n.t("amazon.onboarding.status.saving"))

        val savedPlaylist = deviceData?.playlist ?: pl

        // Save playlist
        val existing = prefs.getAllPlaylists().toMutableList()
        // An entry matches when its non-null url equals the new one, or its non-null xtreamServer
        // and its username both match. Two Xtream entries on one server with different usernames
        // stay separate.
        val idx = existing.indexOfFirst {
            (it.url != null && it.url == savedPlaylist.url) ||
            (it.xtreamServer != null && it.xtreamServer == savedPlaylist.xtreamServer && it.xtreamUsername == savedPlaylist.xtreamUsername)
        }
        
        // finalIdx always points at the replaced or appended entry, so the active index names the
        // saved playlist.
        val finalIdx = if (idx >= 0) {
            existing[idx] = savedPlaylist
            idx
        } else {
            existing.add(savedPlaylist)
            existing.size - 1
        }

        prefs.setAllPlaylists(existing)
        prefs.setPlaylist(savedPlaylist)
        prefs.setActivePlaylistIndex(finalIdx)

        // Save subscription status from backend
        val backendStatus = deviceData?.status ?: "connected"
        val isPaid = deviceData?.isPaid == true
        val daysRemaining = deviceData?.daysRemaining

        // For example, status "trial" without daysRemaining stores 7 days, "trial_expired" stores
        // 0, and a missing status becomes "connected" with 7.
        if (backendStatus != "paid" && !isPaid) {
            prefs.setSubscriptionStatus(backendStatus)
            prefs.setIsPaid(false)
            prefs.setDaysRemaining(daysRemaining ?: if (backendStatus == "trial_expired") 0 else 7)
        } else {
            prefs.setSubscriptionStatus("paid")
            prefs.setIsPaid(true)
            prefs.setDaysRemaining(daysRemaining ?: 0)
        }

        deviceData?.trialExpiresAt?.let { prefs.setTrialExpires(it) }
        prefs.setIsPaired(true)

        onSetSuccessMsg(I18n.t("amazon.onboarding.success"))
        onSetLoadingStatus(null)
        onSetLoading(false)

        // The success message stays visible for 600 ms before onConnected runs.
        delay(600)
        onConnected()

    } catch (e: Exception) {
        // Cancellation is rethrown so that a cancelled connect stops instead of being reported as
        // a network error.
        if (e is CancellationException) throw e
        onSetErrorMsg(e.message ?: I18n.t("amazon.onboarding.err.network"))
        onSetLoadingStatus(null)
        onSetLoading(false)
    }
}
