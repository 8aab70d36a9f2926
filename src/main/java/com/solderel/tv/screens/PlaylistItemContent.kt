/*
 * Builds one row of a playlist list from shared screen state. Each call takes the playlist at the
 * given index and works out its active, selected and pending-delete flags by comparing its id with
 * the ids held in shared state. It then builds the row's callbacks and hands flags and callbacks
 * to PlItemRow. The callbacks only receive the MutableState handles this class holds, so state
 * that one row changes is seen by every row. Activation and deletion run in the supplied coroutine
 * scope rather than on the composition.
 */
package com.solderel.tv.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Renders one playlist row of the manager list; callbacks are remembered per playlist.
internal class PlaylistItemContent(
    private val items: List<PlaylistData>,
    private val colors: KenanColors,
    private val coroutineScope: CoroutineScope,
    private val prefs: AppPreferences,
    private val onPlaylistChanged: () -> Unit,
    private val context: Context,
    private val onPlaylistDeleted: () -> Unit,
    private val activeIdState: MutableState<String?>,
    private val selectedIdState: MutableState<String?>,
    private val confirmDeleteIdState: MutableState<String?>,
    private val playlistsState: MutableState<List<PlaylistData>>,
    private val editingIdState: MutableState<String?>,
    private val testResultState: MutableState<String?>,
    private val testErrorState: MutableState<String?>,
    private val addMethodState: MutableState<String>,
    private val xtNameState: MutableState<String>,
    private val xtServerState: MutableState<String>,
    private val xtUserState: MutableState<String>,
    private val xtPassState: MutableState<String>,
    private val m3uNameState: MutableState<String>,
    private val m3uUrlState: MutableState<String>,
    private val addStepState: MutableState<String>,
    private val showAddState: MutableState<Boolean>,
    private val addBtnFr: FocusRequester,
    private val savingState: MutableState<Boolean>,
    private val qrStatusState: MutableState<String?>,
    private val effectiveMacState: MutableState<String>
) {
    /**
     * The index must be within items; it is read directly with no bounds check.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here, before anything is drawn.
        val pl               = items[i]
        // The flags use plain equality with the shared ids, so if two playlists share an id, both
        // rows are flagged together.
        val isActive         = pl.id == activeIdState.value
        val isSelected       = pl.id == selectedIdState.value
        val isConfirmDelete  = pl.id == confirmDeleteIdState.value
        // Only index 0 is first; this flag is passed as PlItemRow's last argument.
        val isFirst          = i == 0

        val onSelect = remember(pl) { { selectPlaylistAction(pl, selectedIdState, confirmDeleteIdState) } }
        // Keyed on the scope, prefs and callback as well as the playlist, so the lambda is rebuilt
        // whenever any of them changes.
        val onActivate = remember(coroutineScope, pl, prefs, onPlaylistChanged) { { launchPlaylistActivation(coroutineScope, pl, prefs, onPlaylistChanged, playlistsState, activeIdState, selectedIdState) } }
        val onEdit = remember(pl) { EditPlaylistAction(pl, editingIdState, selectedIdState, testResultState, testErrorState, addMethodState, xtNameState, xtServerState, xtUserState, xtPassState, m3uNameState, m3uUrlState, addStepState, showAddState) }
        val onRequestDelete = remember(pl) { ConfirmDeleteAction(pl, confirmDeleteIdState) }
        // Has no keys because it touches only confirmDeleteIdState, so one instance is kept for
        // the item slot whichever playlist it shows.
        val onCancelDelete = remember { CancelDeleteAction(confirmDeleteIdState) }
        // The trailing Unit makes the lambda return Unit instead of the launched Job. Deletion
        // gets nearly every form state and the add-button focus requester.
        val onConfirmDelete = remember(coroutineScope, pl, prefs, context, onPlaylistDeleted) { { coroutineScope.launch { deletePlaylist(pl, prefs, context, onPlaylistDeleted, addBtnFr, playlistsState, confirmDeleteIdState, selectedIdState, showAddState, addMethodState, addStepState, editingIdState, xtNameState, xtServerState, xtUserState, xtPassState, m3uNameState, m3uUrlState, testResultState, testErrorState, savingState, qrStatusState, effectiveMacState, activeIdState) }; Unit } }

        PlItemRow(pl, isActive, isSelected, isConfirmDelete, colors, onSelect, onActivate, onEdit, onRequestDelete, onCancelDelete, onConfirmDelete, isFirst)
    }
}
