/*
 * Renders two equal-width cards side by side for changing the parental PIN and showing the
 * recovery code. Each card only sets a caller-owned flag to true, and nothing here sets those
 * flags back, so turning them off is up to whoever reads them.
 */
package com.solderel.tv.screens.parental

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

/** Action cards: change PIN + show recovery code */
@Composable
fun ActionCardsItem(
  colors: KenanColors,
  pinChangeOpen: MutableState<Boolean>, customPin: MutableState<Boolean>,
  recoveryVerify: MutableState<Boolean>,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(28.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The subtitle follows customPin: true shows the custom-PIN-active text, and false shows the
    // default-PIN hint. It updates whenever that state changes.
    ActionCard(
      title = I18n.t("parental.changePin"),
      subtitle = I18n.t(if (customPin.value) "parental.customPinActive" else "parental.defaultPinHint"),
      modifier = Modifier.weight(1f),
      onClick = { pinChangeOpen.value = true },
      colors = colors,
    )
    // This card raises recoveryVerify rather than showing the code itself. Both cards use weight
    // 1f, so they share the row width evenly.
    ActionCard(
      title = I18n.t("parental.showRecovery"),
      subtitle = I18n.t("parental.recoveryCode"),
      modifier = Modifier.weight(1f),
      onClick = { recoveryVerify.value = true },
      colors = colors,
    )
  }
}
