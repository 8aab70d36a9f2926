/*
 * Renders the reset button as a lazy list item below a 20 dp spacer; pressing it only sets the
 * reset confirmation flag and does not reset anything itself.
 */
package com.solderel.tv.screens.parental

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solderel.tv.ui.theme.KenanColors

internal class ResetButtonItem(
    private val colors: KenanColors,
    private val resetConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        ResetButton({ resetConfirm.value = true }, colors)
    }
}
