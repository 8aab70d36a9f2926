package com.solderel.tv.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
private fun ManualTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
    colors: TextFieldColors
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // Passed to the field so its focus changes drive isFocused.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Drives readOnly, so focusing the field alone never allows typing.
    var isEditing by remember { mutableStateOf(false) }

    // Moving focus away with the D-pad ends editing and hides the keyboard, so the field is
    // read-only again when it next gains focus.
    LaunchedEffect(isFocused) {
        if (!isFocused) {
            isEditing = false
            keyboardController?.hide()
        }
    }

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        // D-pad center / Enter starts editing and shows the keyboard; Back leaves editing mode.
        modifier = modifier.onKeyEvent { keyEvent ->
            when {
                // Editing starts on key release and the event is consumed, so one press of center
                // or Enter enters editing mode only once.
                !isEditing && (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter) && keyEvent.type == KeyEventType.KeyUp -> {
                    isEditing = true
                    keyboardController?.show()
                    true
                }
                // Back is consumed only while editing, so the first press just closes the
                // keyboard. When not editing, it falls through to the screen's normal back
                // handling.
                isEditing && keyEvent.key == Key.Back && keyEvent.type == KeyEventType.KeyDown -> {
                    isEditing = false
                    keyboardController?.hide()
                    true
                }
                else -> false
            }
        },
        readOnly = !isEditing,
        placeholder = placeholder,
        visualTransformation = visualTransformation,
        singleLine = singleLine,
        interactionSource = interactionSource,
        shape = RoundedCornerShape(10.dp),
        colors = colors
    )
}
