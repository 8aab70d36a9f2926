/*
 * Saves one Xtream playlist entry from form state, then persists the list, shows a success step
 * and resets the form. On Amazon builds it gets or creates a device MAC, registers it, posts the
 * playlist to a device-connect call and reads back the device status, preferring the credentials
 * stored there; other builds check the login with an auth request. Both branches either rewrite
 * the entry whose id equals editingId or append a new entry and activate it. Any exception becomes
 * a testError message.
 */
package com.solderel.tv.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solderel.tv.BuildConfig
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.buildMacFromAndroidId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Saves an Xtream-Codes playlist (on Amazon builds after pairing it with the
// server) and closes the add-form flow.
internal suspend fun xtreamPlaylistSaveAction(
    prefs: AppPreferences,
    context: Context,
    onPlaylistChanged: () -> Unit,
    xtServer: MutableState<String>,
    xtName: MutableState<String>,
    xtUser: MutableState<String>,
    xtPass: MutableState<String>,
    editingId: MutableState<String?>,
    playlists: MutableState<List<PlaylistData>>,
    activeId: MutableState<String?>,
    testResult: MutableState<String?>,
    addStep: MutableState<String>,
    showAdd: MutableState<Boolean>,
    addMethod: MutableState<String>,
    m3uName: MutableState<String>,
    m3uUrl: MutableState<String>,
    testError: MutableState<String?>,
    saving: MutableState<Boolean>,
    qrStatus: MutableState<String?>,
) {
    try {
        val cleanServer = plCleanServer(xtServer.value)
        val newPlaylists = if (BuildConfig.IS_AMAZON) {
            var mac = prefs.getDeviceMac()
            // The generated MAC is stored the first time, so later pairings from this device reuse
            // the same identifier.
            if (mac == null) {
                mac = buildMacFromAndroidId(context)
                prefs.setDeviceMac(mac)
            }
            withContext(Dispatchers.IO) { registerDeviceQuietly(mac!!) }
            Log.i("PlaylistAdd", "[Amazon/Xtream] connectDevice mac=$mac")
            val body: Map<String, Any?> = mapOf(
                "type" to "xtream",
                "name" to xtName.value.trim(),
                "xtreamServer" to cleanServer,
                "xtreamUsername" to xtUser.value,
                "xtreamPassword" to xtPass.value
            )
            val resp = withContext(Dispatchers.IO) { connectDeviceResponse(mapOf("mac" to mac!!, "playlist" to body)) }
            val rbody = resp.body()
            val errBodySnippet = resp.errorBody()?.string()?.take(500)
            Log.i("PlaylistAdd", "[Amazon/Xtream] HTTP=${resp.code()} body=$rbody err=$errBodySnippet")
            // Anything other than a literal true success flag counts as failure, including a
            // missing body; the server's error string is used in preference to the generic message
            // with the HTTP code.
            if (rbody?.get("success") != true) {
                val serverErr = rbody?.get("error") as? String
                throw Exception(serverErr ?: ("Server-Pairing fehlgeschlagen [HTTP ${resp.code()}]"))
            }
            val statusResp = withContext(Dispatchers.IO) { fetchDeviceStatus(mac!!) }
            // Each level of the status answer may be null, and every credential falls back to the
            // form value, so a missing status still yields a complete entry.
            val device = statusResp?.body()?.device
            val pl = device?.playlist
            val newPl = PlaylistData(
                id = plGenId(),
                type = "xtream",
                name = xtName.value.trim(),
                xtreamServer = pl?.xtreamServer ?: cleanServer,
                xtreamUsername = pl?.xtreamUsername ?: xtUser.value,
                xtreamPassword = pl?.xtreamPassword ?: xtPass.value
            )
            // When editing, the existing entry keeps its id and the freshly generated newPl.id is
            // dropped; if no entry matches editingId the list comes back unchanged.
            if (editingId.value != null) {
                playlists.value.map { if (it.id == editingId.value) it.copy(name = newPl.name, xtreamServer = newPl.xtreamServer, xtreamUsername = newPl.xtreamUsername, xtreamPassword = newPl.xtreamPassword) else it }
            } else {
                val list = playlists.value + newPl
                plActivate(newPl, list, prefs)
                activeId.value = newPl.id
                list
            }
        } else {
            // The panel's login answer carries no user_info fields for a wrong username or password.
            val auth = XtreamApi(cleanServer, xtUser.value, xtPass.value).getAuth()
            // The error text is the translated wrong-credentials message, which the catch block
            // recognises by prefix and shows without the connection-failed wrapper.
            if (auth.userInfo?.status == null) throw Exception(I18n.t("pl_wrong_credentials"))
            if (editingId.value != null) {
                playlists.value.map { if (it.id == editingId.value) it.copy(name = xtName.value.trim(), xtreamServer = cleanServer, xtreamUsername = xtUser.value, xtreamPassword = xtPass.value) else it }
            } else {
                val newPl = PlaylistData(
                    id = plGenId(), type = "xtream", name = xtName.value.trim(),
                    xtreamServer = cleanServer, xtreamUsername = xtUser.value, xtreamPassword = xtPass.value
                )
                val list = playlists.value + newPl
                plActivate(newPl, list, prefs)
                activeId.value = newPl.id
                list
            }
        }
        prefs.setAllPlaylists(newPlaylists)
        // An edited entry that is also the active playlist is activated again, so the active
        // settings pick up the new name and credentials.
        if (editingId.value != null && activeId.value == editingId.value) {
            val updated = newPlaylists.find { it.id == editingId.value }!!
            plActivate(updated, newPlaylists, prefs)
        }
        playlists.value = newPlaylists
        testResult.value = "✓ ${I18n.t("pl_saved")}"
        addStep.value = "success"
        // The pause keeps the success step visible for two seconds before the channel reload and
        // the form reset; if the coroutine is cancelled here, neither runs, though finally still
        // clears saving.
        delay(2000)
        // Only reload channels when the active playlist changed.
        if (editingId.value == null || activeId.value == editingId.value) onPlaylistChanged()
        closeAdd(showAdd, addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass, m3uName, m3uUrl, testResult, testError, saving, qrStatus)
    } catch (e: Exception) {
        Log.e("PlaylistAdd", "[Xtream] save failed: ${e.javaClass.simpleName}: ${e.message}", e)
        val msg = e.message ?: I18n.t("pl_connection_failed")
        // For example, a server error such as a rejected pairing message becomes
        // "connection-failed label: [Exception] …" with the text taken from plErrMsg, while a
        // wrong-credentials message is shown unchanged.
        testError.value = if (msg.startsWith(I18n.t("pl_wrong_credentials"))) msg
            else "${I18n.t("pl_connection_failed")}: [${e.javaClass.simpleName}] ${plErrMsg(e)}"
    } finally {
        // Runs after success, failure or cancellation, so the form never stays in its saving
        // state.
        saving.value = false
    }
}
