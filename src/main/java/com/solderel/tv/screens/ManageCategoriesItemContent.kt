/*
 * Shows an empty-state placeholder inside a lazy list item, saying that no categories exist and
 * adding a badge that names the active tab: live TV, movies or series. It reads activeTab.value
 * during composition, so the badge text follows changes to the shared tab state. All colours come
 * from the KenanColors palette passed in.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

/**
 * As a LazyItemScope extension it can only be emitted as an item of a lazy list, and it needs only
 * the tab state and the palette.
 */
@Composable
internal fun LazyItemScope.ManageCategoriesItemContent(
    activeTab: MutableState<CatMgrTab>,
    colors: KenanColors
) {
    // This when expression has no else branch, so adding a new CatMgrTab value will not compile
    // until it gets a label key here.
    val tabLabel = when (activeTab.value) {
        CatMgrTab.LIVE -> I18n.t("nav.livetv")
        CatMgrTab.MOVIES -> I18n.t("nav.movies")
        CatMgrTab.SERIES -> I18n.t("nav.series")
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The content description is null because the icon adds no meaning beyond the message text
        // below it.
        Icon(
            Icons.Default.Info, null,
            modifier = Modifier.size(28.dp),
            tint = colors.textMuted.copy(alpha = 0.5f)
        )
        Text(
            I18n.t("cat.noCategories"),
            color = colors.textSecondary, fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // The fill and the border use the same 8dp rounded shape so the outline follows the
        // corners; both tint the primary colour, at 0.13 and 0.25 alpha.
        Box(
            modifier = Modifier
                .background(colors.primary.copy(alpha = 0.13f), RoundedCornerShape(8.dp))
                .border(1.dp, colors.primary.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            Text(
                tabLabel,
                color = colors.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}
