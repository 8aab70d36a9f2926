/*
 * Saves an M3U playlist entered in the add/edit dialog, updates the shared Compose state, and then
 * closes the dialog. On Amazon builds it takes the stored device MAC, or builds one from the
 * Android ID and stores it. It registers the device, sends the playlist with
 * connectDeviceResponse, and prefers the URL and Xtream fields returned by fetchDeviceStatus.
 * Other builds read Xtream credentials from a get.php query and probe the URL. Both paths either
 * replace the entry matching editingId or append and activate a new one, then persist the list,
 * and any exception shows an error text instead of closing.
 */
package com.solderel.tv.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solderel.tv.BuildConfig
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.lib.buildMacFromAndroidId
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Speichert eine M3U-Playlist (oder den M3U-Teil einer Amazon-Kopplung) in
 * die Playlist-Liste; neue Einträge werden zusätzlich aktiviert.
 */
internal suspend fun savePlaylist(
    prefs: AppPreferences,
    context: Context,
    onPlaylistChanged: () -> Unit,
    m3uUrl: MutableState<String>,
    m3uName: MutableState<String>,
    editingId: MutableState<String?>,
    playlists: MutableState<List<PlaylistData>>,
    activeId: MutableState<String?>,
    testResult: MutableState<String?>,
    addStep: MutableState<String>,
    showAdd: MutableState<Boolean>,
    addMethod: MutableState<String>,
    xtName: MutableState<String>,
    xtServer: MutableState<String>,
    xtUser: MutableState<String>,
    xtPass: MutableState<String>,
    testError: MutableState<String?>,
    saving: MutableState<Boolean>,
    qrStatus: MutableState<String?>,
) {
    try {
        val url = m3uUrl.value.trim()
        val list: List<PlaylistData>
        if (BuildConfig.IS_AMAZON) {
            // ── Amazon-Kopplung: MAC registrieren + M3U-Ergebnis anwenden ────────
            val mac = prefs.getDeviceMac() ?: buildMacFromAndroidId(context).also {
                prefs.setDeviceMac(it)
            }
            withContext(Dispatchers.IO) { registerDeviceQuietly(mac) }
            val body = mapOf(
                "type" to "m3u",
                "name" to m3uName.value.trim(),
                "url" to url,
            )
            Log.i("PlaylistAdd", "[Amazon/M3U] connectDevice mac=$mac")
            val resp = withContext(Dispatchers.IO) { connectDeviceResponse(mapOf("mac" to mac, "playlist" to body)) }
            Log.i("PlaylistAdd", "[Amazon/M3U] HTTP=${resp.code()} body=${resp.body()} err=${resp.errorBody()?.string()?.take(500)}")
            val map = resp.body() ?: emptyMap()
            // A missing body becomes an empty map, so a response without JSON also throws here
            // with its HTTP code; a String error from the server is used as the message when
            // present.
            if (map["success"] != true) {
                throw Exception(map["error"] as? String ?: "Server-Pairing fehlgeschlagen [HTTP ${resp.code()}]")
            }
            // Playlist-Daten vom Server holen und bevorzugt verwenden
            val devResp = withContext(Dispatchers.IO) { fetchDeviceStatus(mac) }
            val dev = devResp?.body()?.device
            val pl = dev?.playlist
            val nameVal = m3uName.value.trim()
            // If the status call returns nothing or has no playlist, the typed URL is used and the
            // Xtream fields stay null.
            val urlVal = pl?.url ?: url
            val data = PlaylistData(
                id = plGenId(),
                type = "m3u",
                url = urlVal,
                name = nameVal,
                xtreamServer = pl?.xtreamServer,
                xtreamUsername = pl?.xtreamUsername,
                xtreamPassword = pl?.xtreamPassword,
            )
            // When editing, the entry keeps its own id and only URL, name and Xtream fields
            // change; the id generated for data is dropped.
            if (editingId.value != null) {
                list = playlists.value.map { p ->
                    if (p.id == editingId.value) p.copy(url = data.url, name = data.name,
                        xtreamServer = data.xtreamServer, xtreamUsername = data.xtreamUsername,
                        xtreamPassword = data.xtreamPassword)
                    else p
                }
            } else {
                list = playlists.value + data
                plActivate(data, list, prefs)
                activeId.value = data.id
            }
        } else {
            // ── Ohne Amazon: direkte M3U-Prüfung + lokale Anlage ─────────────────
            var xsUrl: String? = null
            var xsUser: String? = null
            var xsPass: String? = null
            if (url.contains("get.php")) {
                try {
                    val uri = URI(url)
                    // Splits on & and then on the first =, so "password=p+q" decodes to "p+q"
                    // because + is escaped to %2B first and not turned into a space; a key without
                    // = maps to "".
                    val ps = uri.rawQuery?.split("&")?.associate { it.split("=", limit = 2).let { p -> p[0] to URLDecoder.decode((p.getOrNull(1) ?: "").replace("+", "%2B"), "UTF-8") } } ?: emptyMap()
                    xsUser = ps["username"]; xsPass = ps["password"]
                    if (xsUser != null && xsPass != null) xsUrl = "${uri.scheme}://${uri.host}" + (if (uri.port > 0) ":${uri.port}" else "")
                } catch (_: Exception) { }
            }
            // If the probe throws, the catch below reports it and nothing is stored or changed.
            withContext(Dispatchers.IO) { probePlaylistUrl(url) }
            if (editingId.value != null) {
                list = playlists.value.map { p ->
                    if (p.id == editingId.value) p.copy(url = url, name = m3uName.value.trim(),
                        xtreamServer = xsUrl, xtreamUsername = xsUser, xtreamPassword = xsPass)
                    else p
                }
            } else {
                val pl = PlaylistData(plGenId(), "m3u", url, m3uName.value.trim(), xsUrl, xsUser, xsPass)
                list = playlists.value + pl
                plActivate(pl, list, prefs)
                activeId.value = pl.id
            }
        }

        prefs.setAllPlaylists(list)
        // Editing the active playlist passes it to plActivate again with the updated list.
        if (editingId.value != null && activeId.value == editingId.value) {
            plActivate(list.find { it.id == editingId.value }!!, list, prefs)
        }
        playlists.value = list
        testResult.value = if (editingId.value != null) I18n.t("pl_saved") else I18n.t("pl_import_started")
        addStep.value = "success"
        // Keeps the success step visible for two seconds before closing.
        delay(2_000)
        // Only new playlists, which were just activated, or edits of the active one trigger
        // onPlaylistChanged.
        if (editingId.value == null || activeId.value == editingId.value) onPlaylistChanged()
        closeAdd(showAdd, addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass, m3uName, m3uUrl, testResult, testError, saving, qrStatus)
    } catch (e: Exception) {
        Log.e("PlaylistAdd", "[M3U] save failed: ${e.javaClass.simpleName}: ${e.message}", e)
        // The dialog stays open; the text joins the localized prefix, the exception class name and
        // plErrMsg output.
        testError.value = I18n.t("pl_connection_failed") + ": [${e.javaClass.simpleName}] ${plErrMsg(e)}"
    } finally {
        // Runs on success and on failure, so the dialog is never left in the saving state.
        saving.value = false
    }
}
