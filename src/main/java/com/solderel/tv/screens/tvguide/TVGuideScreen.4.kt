/*
 * Renders the TV guide screen from the view model's UI state. It shows a toast when loading fails
 * and works out an end time that bounds the channel filtering. It then stacks the tabs, the column
 * headers, and either placeholder rows or the bucket body, with a snackbar host and the PiP
 * overlay layered on top. The filtered list is rebuilt only when one of its remember keys changes.
 * Pressing back in full screen finishes the host activity.
 */
package com.solderel.tv.screens.tvguide

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

/**
 * Small spacing used both between stacked children and as an addition to the 4.dp paddings, so
 * each padded edge is 6.dp.
 */
internal val SpSm = 2.dp

@Composable
fun TVGuideScreen(
    vm: TvGuideViewModel,
    onPlayLive: (streamId: Int, name: String) -> Unit,
    /** Fired when a channel row gains focus. */
    onFocusChannel: (name: String, streamId: Int) -> Unit = { _, _ -> },
    onOpenSetup: () -> Unit = {},
    isReducedMotion: Boolean = false,
    pipState: PipState = PipState.FullScreen,
    onEnterPip: () -> Unit = {},
    onExpandFromPip: () -> Unit = {},
    pipPlayer: ExoPlayer? = null,
) {
    // Every emission of the state flow recomposes this screen with the new snapshot.
    val ui by vm.ui.collectAsState()
    val colors = LocalKenanColors.current
    val ctx = LocalContext.current
    // Keyed on loadError, so a toast appears only when the error value changes. The same error
    // arriving twice in a row does not toast again, and null shows nothing.
    LaunchedEffect(ui.loadError) {
        when (ui.loadError) {
            GuideLoadError.NoLocalPlaylist -> ctx.toastUi(R.string.guide_no_local_playlist_toast)
            GuideLoadError.OtherFailure -> ctx.toastUi(R.string.guide_panel_offline_toast)
            null -> {}
        }
    }
    // Computed once per vm instance, so later changes to these values are not picked up. It looks
    // up two zero-argument getters by name through reflection and uses the window end only if it
    // lies after now. Otherwise, or if anything throws, it uses the wall clock plus 24 hours.
    val liveNowEnd = remember(vm) {
        try {
            val now = vm.javaClass.methods.firstOrNull {
                it.name == "getLiveEpgNowUnixSec" && it.parameterCount == 0
            }
            val win = vm.javaClass.methods.firstOrNull {
                it.name == "getGuideWindowEndUnixSec" && it.parameterCount == 0
            }
            // Reads a plain Number directly, or the current value of a StateFlow holding a Number.
            // Null, a missing method result or any other type becomes 0.
            fun Any?.asLong(): Long = when (this) {
                is Number -> toLong()
                is kotlinx.coroutines.flow.StateFlow<*> -> (value as? Number)?.toLong() ?: 0L
                else -> 0L
            }
            // When a getter is not found, the safe call yields null, which asLong turns into 0.
            val nowSec = now?.invoke(vm).asLong()
            val endSec = win?.invoke(vm).asLong()
            // Example: nowSec=1000 and endSec=900 fails the test, so the result is the current
            // epoch seconds plus 86400. When both getters are missing, 0 > 0 is false and the same
            // fallback applies.
            if (endSec > nowSec) endSec else (System.currentTimeMillis() / 1000L + 24 * 3600L)
        } catch (_: Exception) {
            System.currentTimeMillis() / 1000L + 24 * 3600L
        }
    }

    // liveNowEnd is not a key because it stays fixed for the same vm. A change to any listed field
    // reruns the filter.
    val filteredChannels = remember(ui.activeBucket, ui.channels, ui.groups, ui.channelsViewAll) {
        vm.getFilteredChannels(liveNowEnd)
    }
    // Active only in FullScreen, so in any PiP state back presses go to other handlers. If the
    // context is not an Activity, the safe cast makes this do nothing.
    BackHandler(enabled = pipState == PipState.FullScreen) {
        Log.d(TAG, "BackHandler fired — exiting clean")
        (ctx as? android.app.Activity)?.finish()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(SpSm),
        ) {
            GuideTabs(
                activeBucket = ui.activeBucket,
                onSelect = vm::setActiveBucket,
                modifier = Modifier.padding(start = 4.dp + SpSm, top = 4.dp + SpSm, end = 4.dp + SpSm),
            )
            // weight(1f) gives this area all the height left below the tabs.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                Box(Modifier.fillMaxSize().background(colors.bg)) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(SpSm),
                    ) {
                        GuideColumnHeaders(
                            colors = colors,
                            hideNoEpg = false,
                            onToggleHideNoEpg = { },
                        )
                        // While bootstrapping, shimmer rows fill the same weighted slot the body
                        // would use.
                        if (ui.isBootstrapping) {
                            GuideShimmerRows(
                                colors = colors,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .padding(horizontal = 4.dp + SpSm, vertical = 4.dp + SpSm),
                            )
                        } else {
                            GuideBucketBody(
                                activeBucket = ui.activeBucket,
                                isLoadingGroup = ui.isLoadingGroup,
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                groups = ui.groups,
                                filteredChannels = filteredChannels,
                                liveNowEnd = liveNowEnd,
                                vm = vm,
                                colors = colors,
                                onPlayLive = onPlayLive,
                                onFocusChannel = onFocusChannel,
                                onOpenSetup = onOpenSetup,
                            )
                        }
                    }
                    // Declared after the Column in the same Box, so it draws above the rows,
                    // anchored bottom-centre.
                    SnackbarHost(
                        hostState = ui.snackbar.hostState,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    )
                }
                // Declared last in the outer Box, so it draws above the whole guide area. The
                // active bucket's label is passed as its channel name.
                PipOverlay(
                    pipState = pipState,
                    onExpand = onExpandFromPip,
                    channelName = ui.activeBucket.label,
                    nowProgPct = ui.pipNowProgPct,
                    reducedMotion = isReducedMotion,
                    pipPlayer = pipPlayer,
                )
            }
        }
    }
}
