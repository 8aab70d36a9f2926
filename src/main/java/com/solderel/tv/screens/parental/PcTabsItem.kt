/*
 * Draws one chip per PcTab value and highlights the one that equals activeTab. Pressing a chip
 * makes it active and clears catSearch, so text typed under one tab is not carried to the next.
 */
package com.solderel.tv.screens.parental

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solderel.tv.lib.I18n
import com.solderel.tv.screens.CatMgrTabChip
import com.solderel.tv.ui.theme.KenanColors

/** Tab chips (live / movies / series) */
@Composable
internal fun PcTabsItem(
  activeTab: MutableState<PcTab>, colors: KenanColors,
  catSearch: MutableState<String>,
) {
  Row(
    modifier = Modifier,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The order of values() sets the chip order. The when below must cover every constant, so a
    // new PcTab needs its own label branch.
    PcTab.values().forEach { tab ->
      CatMgrTabChip(
        label = when (tab) {
          PcTab.LIVE -> I18n.t("nav.livetv")
          PcTab.MOVIES -> I18n.t("nav.movies")
          PcTab.SERIES -> I18n.t("nav.series")
        },
        selected = activeTab.value == tab,
        onPress = { activeTab.value = tab; catSearch.value = "" },
        colors = colors,
      )
    }
  }
}
