/*
 * Declares a stateless composable for a playlist form. The field values, password visibility and
 * whether the submit action is enabled all come from the caller, and edits go back through the
 * callbacks.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solderel.tv.ui.theme.KenanColors

@Composable
private fun PlaylistManagerScreenContent(
    title: String,
    onTitleChange: (String) -> Unit,
    url: String,
    onUrlChange: (String) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    showPass: Boolean,
    onToggleShowPass: () -> Unit,
    isActionEnabled: Boolean,
    actionLabel: String,
    actionSubtitle: String,
    footerText: String,
    colors: KenanColors,
    modifier: Modifier,
    onSubmit: () -> Unit,
) {
}
