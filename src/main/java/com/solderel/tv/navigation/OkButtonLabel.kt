package com.solderel.tv.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Bold "OK" label used as the content of a dialog's text button.
internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "OK",
        color = Color(0xFFA78BFA),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
