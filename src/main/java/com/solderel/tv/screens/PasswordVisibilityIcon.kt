/*
 * Draws an 18dp eye icon centred in its enclosing Box. It picks the open or crossed-out eye, and
 * the tint, from whether the password is shown.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solderel.tv.ui.theme.KenanColors

// Icono para mostrar u ocultar la contraseña, centrado en su caja.
@Composable
private fun BoxScope.PasswordVisibilityIcon(showPass: Boolean, colors: KenanColors) {
    // Only the BoxScope receiver makes align(Alignment.Center) available, so this must be called
    // inside a Box. When showPass is true it shows Visibility in BLUE_LIGHT, and when false it
    // shows VisibilityOff in textMuted.
    Icon(
        imageVector        = if (showPass) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = null,
        modifier           = Modifier.size(18.dp).align(Alignment.Center),
        tint               = if (showPass) BLUE_LIGHT else colors.textMuted
    )
}
