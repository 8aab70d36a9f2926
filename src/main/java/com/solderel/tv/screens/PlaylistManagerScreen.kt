/*
 * Lists the stored playlists as rows that can be selected, activated, edited or deleted, and opens
 * a dialog form to add or edit an M3U or Xtream playlist. All screen state sits in remembered
 * MutableState holders created by PlaylistManagerScreen and handed as holders to the row content,
 * the dialog and the save functions, which write them back. On entry, the stored list is given any
 * missing ids and written back, the active row is derived from the stored active index, and an
 * edit form opens if initialEditId matches a row. The Add button, Back and Cancel all go through
 * closeAdd, which resets every form field. plActivate stores an activation, and probePlaylistUrl
 * makes one blocking fetch of an M3U URL.
 */
package com.solderel.tv.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solderel.tv.data.api.IptvHttpClient
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.components.TvButton
import com.solderel.tv.ui.theme.KenanColors
import com.solderel.tv.ui.theme.kenanColors
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Playlist manager: lists the stored playlists (select → activate / edit / delete) and adds new
 * ones by M3U URL or Xtream login. Opened with the add form shown ([initialShowAdd]) or editing
 * one playlist ([initialEditId]).
 */
@Composable
fun PlaylistManagerScreen(
    deviceMac: String,
    initialShowAdd: Boolean,
    initialEditId: String?,
    onBack: () -> Unit,
    onPlaylistAdded: () -> Unit,
    onPlaylistEdited: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    // Cancelled when the screen leaves composition, together with any save still running in it.
    val scope = rememberCoroutineScope()
    val colors = kenanColors
    // A new, activated or re-stored active playlist reloads the catalogue (Loading); a deletion
    // only refreshes the paid flag in AppNavigation.
    val onPlaylistChanged = onPlaylistAdded
    val onPlaylistDeleted = onPlaylistEdited

    // In-memory copy of the stored playlists; after the startup pass, every loaded entry has an
    // id.
    val playlists = remember { mutableStateOf<List<PlaylistData>>(emptyList()) }
    // Id of the row drawn as active; null when the stored active index points at no row.
    val activeId = remember { mutableStateOf<String?>(null) }
    // Id of the row whose action buttons are open.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // Id of the row showing the delete confirmation, which takes precedence over that row's action
    // buttons.
    val confirmDeleteId = remember { mutableStateOf<String?>(null) }
    // Non-null while the form edits that playlist: it picks the edit title, hides the method tabs
    // and lets save compare against the stored entry; null means a new playlist.
    val editingId = remember { mutableStateOf<String?>(null) }
    val showAdd = remember { mutableStateOf(initialShowAdd) }
    // Holds "m3u" or "xtream" and decides which fields the form shows, what counts as ready and
    // which save path runs.
    val addMethod = remember { mutableStateOf("m3u") }
    // Holds "method" while the form is being filled in; "success" makes the dialog show only
    // testResult.
    val addStep = remember { mutableStateOf("method") }
    val xtName = remember { mutableStateOf("") }
    val xtServer = remember { mutableStateOf("") }
    val xtUser = remember { mutableStateOf("") }
    val xtPass = remember { mutableStateOf("") }
    val m3uName = remember { mutableStateOf("") }
    val m3uUrl = remember { mutableStateOf("") }
    val testResult = remember { mutableStateOf<String?>(null) }
    val testError = remember { mutableStateOf<String?>(null) }
    // True from the moment save is pressed; it disables the save button and switches its label to
    // the connecting text.
    val saving = remember { mutableStateOf(false) }
    // Passed on to the row content and the save functions; in this file it is only cleared, by
    // closeAdd.
    val qrStatus = remember { mutableStateOf<String?>(null) }
    // Starts from the parameter and is replaced from preferences on entry when that is empty.
    val effectiveMac = remember { mutableStateOf(deviceMac) }
    val addBtnFr = remember { FocusRequester() }
    // Focus target of the form's save button.
    val frConfirm = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // An empty MAC is looked up in preferences; if that gives null, the value stays empty.
        if (effectiveMac.value.isEmpty()) effectiveMac.value = loadedMacValue(prefs) ?: ""
        // Playlists stored by onboarding carry no id; they get one here so rows can be told apart.
        val stored = prefs.getAllPlaylists()
        // For example, stored [A(id=null), B(id="x")] becomes [A(id=new UUID), B], so B keeps its
        // id and only A is rewritten.
        val all = stored.map { if (it.id == null) it.copy(id = plGenId()) else it }
        // Written back only when the mapped list differs from the stored one, which here means at
        // least one id was added.
        if (all != stored) prefs.setAllPlaylists(all)
        playlists.value = all
        // getOrNull turns an index outside the list, such as -1, into a null activeId, so no row
        // is marked active.
        activeId.value = all.getOrNull(prefs.getActivePlaylistIndex())?.id
        // An initialEditId that matches no row leaves the plain list showing.
        all.find { initialEditId != null && it.id == initialEditId }?.let {
            EditPlaylistAction(it, editingId, selectedId, testResult, testError, addMethod, xtName, xtServer,
                xtUser, xtPass, m3uName, m3uUrl, addStep, showAdd).invoke()
        }
        // With rows, the first one takes focus itself.
        if (!showAdd.value && all.isEmpty()) requestFocusAfterDelay(addBtnFr)
    }

    // Back first closes an open form and leaves the screen only when no form is open; while the
    // dialog window has focus, its own back dismissal goes to onCancel instead.
    BackHandler {
        if (showAdd.value) closeAdd(showAdd, addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass,
            m3uName, m3uUrl, testResult, testError, saving, qrStatus)
        else onBack()
    }

    Box(Modifier.fillMaxSize().background(colors.bg0).padding(horizontal = 48.dp, vertical = 32.dp)) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(I18n.t("pl_title"), color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                // Resets the form before opening it, so values from an earlier edit do not carry
                // over into a new playlist.
                PlButton(I18n.t("pl_add_playlist"), colors, focusRequester = addBtnFr) {
                    closeAdd(showAdd, addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass,
                        m3uName, m3uUrl, testResult, testError, saving, qrStatus)
                    showAdd.value = true
                }
                Spacer(Modifier.width(12.dp))
                PlButton(I18n.t("back"), colors, onClick = onBack)
            }
            // Padding on each side of an empty Spacer gives it 16 dp of height.
            Spacer(Modifier.padding(8.dp))
            val list = playlists.value
            // Built afresh on every recomposition with the current list and every state holder;
            // the LazyColumn calls it with its item scope and the index.
            val row = PlaylistItemContent(list, colors, scope, prefs, onPlaylistChanged, context, onPlaylistDeleted,
                activeId, selectedId, confirmDeleteId, playlists, editingId, testResult, testError, addMethod,
                xtName, xtServer, xtUser, xtPass, m3uName, m3uUrl, addStep, showAdd, addBtnFr, saving, qrStatus,
                effectiveMac)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key is the playlist id, or the index for a row without one; ids are strings
                // and indexes are ints, so the two kinds never equal each other, and a stable id
                // keeps a row's state when rows move.
                items(
                    count = list.size,
                    key = PlaylistItemKey({ i, pl -> (pl as PlaylistData).id ?: i }, list),
                    contentType = PlaylistItemContentType(list),
                ) { i -> row(this, i) }
            }
        }
        if (showAdd.value) {
            PlAddDialog(colors, frConfirm, addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass, m3uName,
                m3uUrl, testResult, testError, saving,
                onCancel = {
                    closeAdd(showAdd, addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass,
                        m3uName, m3uUrl, testResult, testError, saving, qrStatus)
                },
                onSave = {
                    saving.value = true
                    testError.value = null
                    val old = playlists.value.find { editingId.value != null && it.id == editingId.value }
                    scope.launch {
                        // An edit that keeps the source only renames; anything else is checked and stored anew.
                        if (addMethod.value == "xtream") {
                            if (old != null && old.xtreamServer == plCleanServer(xtServer.value) &&
                                old.xtreamUsername == xtUser.value && old.xtreamPassword == xtPass.value)
                                saveEditedPlaylist(prefs, playlists, editingId, xtName, activeId, testResult, addStep,
                                    showAdd, addMethod, xtServer, xtUser, xtPass, m3uName, m3uUrl, testError, saving, qrStatus)
                            else xtreamPlaylistSaveAction(prefs, context, onPlaylistChanged, xtServer, xtName, xtUser,
                                xtPass, editingId, playlists, activeId, testResult, addStep, showAdd, addMethod, m3uName,
                                m3uUrl, testError, saving, qrStatus)
                        } else {
                            // Only the typed URL is trimmed before comparing, so an edit that
                            // changes nothing but spaces around the URL still takes the rename
                            // path.
                            if (old != null && old.url == m3uUrl.value.trim())
                                savePlaylistChanges(prefs, playlists, editingId, m3uName, activeId, testResult, addStep,
                                    showAdd, addMethod, xtName, xtServer, xtUser, xtPass, m3uUrl, testError, saving, qrStatus)
                            else savePlaylist(prefs, context, onPlaylistChanged, m3uUrl, m3uName, editingId, playlists,
                                activeId, testResult, addStep, showAdd, addMethod, xtName, xtServer, xtUser, xtPass,
                                testError, saving, qrStatus)
                        }
                    }
                },
            )
        }
    }
}

/** The add / edit form over the list: method tabs, the fields of the chosen method, save and cancel. */
@Composable
private fun PlAddDialog(
    colors: KenanColors,
    frConfirm: FocusRequester,
    addMethod: MutableState<String>,
    addStep: MutableState<String>,
    editingId: MutableState<String?>,
    xtName: MutableState<String>,
    xtServer: MutableState<String>,
    xtUser: MutableState<String>,
    xtPass: MutableState<String>,
    m3uName: MutableState<String>,
    m3uUrl: MutableState<String>,
    testResult: MutableState<String?>,
    testError: MutableState<String?>,
    saving: MutableState<Boolean>,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    // A window of its own, so the remote's focus stays in the form.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    // Keyed on Unit, this runs once each time the dialog opens, not on the recomposition that
    // follows every keystroke.
    LaunchedEffect(Unit) { FocusConfirmAfterDelay(frConfirm).run() }
    // A 60% black scrim fills the dialog window, which covers the whole screen because the
    // platform default width is turned off.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(560.dp).background(colors.bg2, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(I18n.t(if (editingId.value != null) "pl_edit_playlist" else "pl_add_playlist"),
                color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Once the step is "success", return@Column skips the fields and buttons, leaving only
            // the title and the result; after that, only a dismissal such as Back closes the form.
            if (addStep.value == "success") {
                Text(testResult.value ?: "", color = colors.success, fontSize = 18.sp)
                return@Column
            }
            // The method of a playlist being edited stays as it is.
            if (editingId.value == null) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Switching tabs changes only addMethod; text already typed under the other method
                // is kept until closeAdd.
                PlButton("M3U", colors, selected = addMethod.value == "m3u") { addMethod.value = "m3u" }
                PlButton("Xtream Codes", colors, selected = addMethod.value == "xtream") { addMethod.value = "xtream" }
            }
            // The name is never required. For Xtream, server and user must be non-blank, but the
            // password only has to be non-empty, so a password made of spaces passes.
            val ready = if (addMethod.value == "xtream") {
                PlField(xtName, I18n.t("amazon.onboarding.field.name"))
                PlField(xtServer, I18n.t("amazon.onboarding.field.server"))
                PlField(xtUser, I18n.t("amazon.onboarding.field.username"))
                PlField(xtPass, I18n.t("amazon.onboarding.field.password"), PasswordVisualTransformation())
                xtServer.value.isNotBlank() && xtUser.value.isNotBlank() && xtPass.value.isNotEmpty()
            } else {
                PlField(m3uName, I18n.t("amazon.onboarding.field.name"))
                PlField(m3uUrl, I18n.t("amazon.onboarding.field.url"))
                // M3U needs only a non-blank URL.
                m3uUrl.value.isNotBlank()
            }
            testError.value?.let { Text(it, color = colors.error, fontSize = 15.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Disabled until the form is ready and while saving; its label switches to the
                // connecting text during a save.
                PlButton(if (saving.value) I18n.t("amazon.onboarding.connecting") else I18n.t("pl_save"), colors,
                    enabled = ready && !saving.value, focusRequester = frConfirm, onClick = onSave)
                PlButton(I18n.t("common.cancel"), colors, onClick = onCancel)
            }
        }
    }
    }
}

/**
 * The visual transformation masks only what is drawn; the state keeps the plain text, and that is
 * what save reads.
 */
@Composable
private fun PlField(state: MutableState<String>, label: String, transformation: VisualTransformation = VisualTransformation.None) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = transformation,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Selected buttons get the dim accent background and a 2 dp glow border; the others use bg3 with a
 * zero-width border.
 */
@Composable
private fun PlButton(
    text: String,
    colors: KenanColors,
    enabled: Boolean = true,
    selected: Boolean = false,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // TvButton fills the space it is given; here it takes its label's size.
    TvButton(
        onClick = onClick,
        modifier = Modifier.width(IntrinsicSize.Max).height(IntrinsicSize.Min),
        enabled = enabled,
        focusRequester = focusRequester,
        backgroundColor = if (selected) colors.accentDim else colors.bg3,
        borderColor = colors.accentGlow,
        borderWidth = if (selected) 2.dp else 0.dp,
    ) {
        Text(text, color = colors.textPrimary, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
    }
}

/** One playlist row: name and source; once selected its actions, or the delete confirmation. */
@Composable
internal fun PlItemRow(
    pl: PlaylistData,
    isActive: Boolean,
    isSelected: Boolean,
    isConfirmDelete: Boolean,
    colors: KenanColors,
    onSelect: () -> Unit,
    onActivate: () -> Unit,
    onEdit: () -> Unit,
    onRequestDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    isFirst: Boolean,
) {
    // Remembered per row, so each row's Cancel button has its own focus target.
    val cancelFr = remember { FocusRequester() }
    Column(
        Modifier.fillMaxWidth().background(if (isActive) colors.accentDim else colors.bg1, RoundedCornerShape(12.dp)),
    ) {
        // Only the first row asks for TV preferred focus, which places the remote's focus on it
        // when the list appears.
        TvButton(onClick = onSelect, modifier = Modifier.fillMaxWidth(), hasTVPreferredFocus = isFirst) {
            Row(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Falls back from a non-blank name to the Xtream server, then the URL, then an
                    // empty string; for example, name "  ", server null and a set URL show the
                    // URL.
                    Text(pl.name?.ifBlank { null } ?: pl.xtreamServer ?: pl.url ?: "", color = colors.textPrimary,
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    // Any type other than "xtream", including null, is labelled M3U; maxLines
                    // keeps a long URL to one line.
                    Text(if (pl.type == "xtream") "Xtream · ${pl.xtreamServer ?: ""} · ${pl.xtreamUsername ?: ""}"
                        else "M3U · ${pl.url ?: ""}", color = colors.textSecondary, fontSize = 14.sp, maxLines = 1)
                }
                if (isActive) Text(I18n.t("pl_active"), color = colors.success, fontSize = 14.sp)
            }
        }
        // The delete confirmation replaces the action buttons even when the row is also selected.
        if (isConfirmDelete) {
            // Keyed on Unit inside this branch, it runs each time the confirmation appears and
            // moves focus to Cancel, so an immediate press of the select key cancels rather than
            // deletes.
            LaunchedEffect(Unit) { requestFocusAfterDelay(cancelFr) }
            Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(I18n.t("pl_delete_confirm"), color = colors.error, fontSize = 15.sp)
                PlButton(I18n.t("pl_delete"), colors, onClick = onConfirmDelete)
                PlButton(I18n.t("common.cancel"), colors, focusRequester = cancelFr, onClick = onCancelDelete)
            }
        } else if (isSelected) {
            Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Activate is hidden on the row that is already active.
                if (!isActive) PlButton(I18n.t("pl_activate"), colors, onClick = onActivate)
                PlButton(I18n.t("pl_edit"), colors, onClick = onEdit)
                PlButton(I18n.t("pl_delete"), colors, onClick = onRequestDelete)
            }
        }
    }
}

/** Closes the add / edit form and resets every field of it. */
internal fun closeAdd(
    showAdd: MutableState<Boolean>,
    addMethod: MutableState<String>,
    addStep: MutableState<String>,
    editingId: MutableState<String?>,
    xtName: MutableState<String>,
    xtServer: MutableState<String>,
    xtUser: MutableState<String>,
    xtPass: MutableState<String>,
    m3uName: MutableState<String>,
    m3uUrl: MutableState<String>,
    testResult: MutableState<String?>,
    testError: MutableState<String?>,
    saving: MutableState<Boolean>,
    qrStatus: MutableState<String?>,
) {
    // Returns every form holder to the value the screen starts with, except showAdd, which becomes
    // false whatever initialShowAdd was.
    showAdd.value = false
    addMethod.value = "m3u"
    addStep.value = "method"
    editingId.value = null
    // Clears the typed password along with the other text fields.
    listOf(xtName, xtServer, xtUser, xtPass, m3uName, m3uUrl).forEach { it.value = "" }
    testResult.value = null
    testError.value = null
    saving.value = false
    qrStatus.value = null
}

/**
 * Makes [pl] the active playlist: its index in [all], the merge list reduced to it, and the stored
 * playlist, whose change the catalogue screens reload on.
 */
internal suspend fun plActivate(pl: PlaylistData, all: List<PlaylistData>, prefs: AppPreferences) {
    // indexOfFirst gives -1 when no id matches, and coerceAtLeast turns that into 0, so a pl
    // missing from all makes index 0 active while pl itself is stored; a null id matches the first
    // entry whose id is also null.
    val idx = all.indexOfFirst { it.id == pl.id }.coerceAtLeast(0)
    prefs.setActivePlaylistIndex(idx)
    // The merge list is cut down to this single index; for example, [0, 2] becomes [2] when index
    // 2 is activated.
    prefs.setActivePlaylists(listOf(idx))
    prefs.setPlaylist(pl)
}

/**
 * A random UUID string, new on each call.
 */
internal fun plGenId(): String = UUID.randomUUID().toString()

/**
 * Prefers the exception's own message, then its cause's message, and otherwise an empty string.
 */
internal fun plErrMsg(e: Exception): String = e.message ?: e.cause?.message ?: ""

/** Server address as typed → "http://host:port" without trailing slashes. */
internal fun plCleanServer(server: String): String {
    val s = server.trim().trimEnd('/')
    return if (s.startsWith("http://") || s.startsWith("https://")) s else "http://$s"
}

/** Fetches the M3U URL once; throws when it cannot be had (bad URL, network, HTTP error). */
internal fun probePlaylistUrl(url: String) {
    // execute blocks the calling thread, so callers must run it off the main thread;
    // Request.Builder.url throws IllegalArgumentException on an unparsable URL, and use closes the
    // response without reading the body.
    IptvHttpClient.instance.newCall(Request.Builder().url(url).build()).execute().use {
        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
    }
}
