/*
 * Draws the localized cancel caption, looked up under "common.cancel", in secondary text color at
 * 14 sp semi-bold with fixed padding; as a BoxScope extension it can only be placed inside a Box.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

@Composable
fun BoxScope.SettingsAvatarCancelLabel(
  colors: KenanColors,
) {
  // The caption comes from I18n.t rather than a literal string, so the shown text depends on what
  // I18n returns for that key.
  Text(
    text = I18n.t("common.cancel"),
    modifier = Modifier.padding(horizontal = 32.dp, vertical = 10.dp),
    color = colors.textSecondary,
    fontSize = 14.sp,
    fontWeight = FontWeight.W600,
  )
}
