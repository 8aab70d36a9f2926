package com.solderel.tv.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.getInter

// Labelled single-line input for the manual entry form, with optional placeholder and password masking.
// The container uses containerColor; cursor and focused border use accentColor.
@Composable
private fun ManualField(scale: (Int) -> Dp, label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "", isPassword: Boolean = false, containerColor: Color, accentColor: Color, requester: FocusRequester? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(scale(4)), horizontalAlignment = Alignment.Start) {
        // The label size takes the scaled Dp's number as sp, so text follows the same scale as the
        // layout; if scale(11) were 16.5.dp, the label would be 16.5.sp.
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.55f),
            fontSize = scale(11).value.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = getInter(),
            letterSpacing = 0.6.sp,
        )
        // Focus and placeholder are both optional: with no requester the modifier chain gets a
        // plain Modifier, and an empty placeholder passes null instead of an empty Text. Container
        // colour is the same focused and unfocused, so only the border and cursor show focus.
        ManualTextField(
            value,
            onValueChange,
            Modifier.fillMaxWidth().then(if (requester != null) Modifier.focusRequester(requester) else Modifier),
            if (placeholder.isNotEmpty()) {{
                // The placeholder is dimmer than the label (0.3 against 0.55 alpha) but one step
                // larger.
                Text(
                    text = placeholder,
                    color = Color.White.copy(alpha = 0.3f),
                    fontSize = scale(12).value.sp,
                    fontFamily = getInter(),
                )
            }} else null,
            if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            true,
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = containerColor,
                unfocusedContainerColor = containerColor,
                cursorColor = accentColor,
                focusedBorderColor = accentColor,
                unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
            ),
        )
    }
}
