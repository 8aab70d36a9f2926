package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.CatItem
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.EpgEntry

/**
 * Immutable screen snapshot; each change is a copy() with some fields replaced. Because data-class
 * equality compares every field, bumping epgShiftTick alone yields a state unequal to the previous
 * one. Defaults are the first frame: loading, no channels, category "Alle", multiview "none",
 * every picker and menu slot null. fsCurrentIdx and mvActiveAudio start at 0 while fsChannels and
 * mvChannels are empty, so they are only valid indexes once those lists have entries.
 * debouncedChSearch can lag chSearch, so both may differ while typing.
 */
data class LiveTVUiState(
    val isLoading: Boolean = true,
    // ─ Data ──────────────────────────────────────────────────────────────────
    val catItems: List<CatItem>  = emptyList(),
    val allChannels: List<Channel> = emptyList(),
    val filteredChannels: List<Channel> = emptyList(),  // filtered by category
    // ─ Selection ──────────────────────────────────────────────────────────────
    val activeCategoryName: String = "Alle",
    /** Playlist key of the active category, if any. */
    val activeCategoryPlaylistKey: String? = null,
    val selectedChannel: Channel? = null,
    val playerUrl: String? = null,
    // ─ Fullscreen ──────────────────────────────────────────────────────────────
    val isFullscreen: Boolean = false,
    val fsIsPaused: Boolean = false,
    val fsIsLive: Boolean = true,
    val fsAspectRatio: String = "standard",
    val fsCategory: String = "",
    val fsChannels: List<Channel> = emptyList(),
    val fsCurrentIdx: Int = 0,
    val fsShowChannelList: Boolean = false,
    val fsChSearch: String = "",
    // ─ Inline filters / search ──────────────────────────────────────────────
    val catSearch: String = "",
    /** Immediate text as the user types in the channel pane. */
    val chSearch: String = "",
    /** Debounced copy of [chSearch]. */
    val debouncedChSearch: String = "",
    val showGlobalSearch: Boolean = false,
    val globalSearch: String = "",
    // ─ EPG / Favorites ──────────────────────────────────────────────────────
    val favorites: Set<String> = emptySet(),
    val epgData: List<EpgEntry> = emptyList(),
    val epgLoading: Boolean = false,
    // ─ Errors / status ────────────────────────────────────────────────────
    val error: String? = null,
    val isPaid: Boolean = false,
    val playerError: String? = null,
    val playerIsBuffering: Boolean = false,
    /** Stored category order. */
    val catOrder: List<String> = emptyList(),
    /** Sort mode for the category list. */
    val catSort: LiveTvCatSort = LiveTvCatSort.DEFAULT,
    /** Whether the category sort modal is open. */
    val showCatSortModal: Boolean = false,
    /** Hidden category names. */
    val hiddenCategories: Set<String> = emptySet(),
    // ─ Multiview ──────────────────────────────────────────────────────────────
    /** Current multiview step; `"none"` when multiview is off. */
    val mvStep: String = "none",
    /** Channels assigned to the multiview slots. */
    val mvChannels: List<Channel?> = emptyList(),
    /** Slot index whose audio is active. */
    val mvActiveAudio: Int = 0,
    /** Slot index currently picking a channel (null = picker closed). */
    val mvPickerSlot: Int? = null,
    /** Local search in the picker panel. */
    val mvPickerSearch: String = "",
    /** Slot whose controls menu is open over the grid (null = closed). */
    val mvCellMenuSlot: Int? = null,
    /** Last slot that had a channel assigned. */
    val mvLastPickedSlot: Int? = null,
    /** Tick counter used to refresh live EPG progress. */
    val epgShiftTick: Int = 0,
    /** Total channel count of the full library. */
    val dbAllChannelsTotal: Int = 0,
)
