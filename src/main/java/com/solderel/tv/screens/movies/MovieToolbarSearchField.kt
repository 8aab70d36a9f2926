/*
 * Draws the movie toolbar's search row: a magnifier glyph, a single-line text field and, while a
 * search is pending, a small spinner. The caller owns the query text. Each edit goes straight to
 * onSearch, and the field shows only the searchQuery this instance was built with, so the caller
 * must supply the new text for the edit to appear. The soft keyboard is hidden when the field
 * loses focus and when the IME search or done action fires.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solderel.tv.ui.theme.KenanColors

/**
 * Values are fixed per instance, so a changed query or pending flag needs a new instance to show
 * up.
 */
class MovieToolbarSearchField(
    val searchFocusRequester: FocusRequester,
    val keyboardController: SoftwareKeyboardController?,
    val colors: KenanColors,
    val searchQuery: String,
    val onSearch: (String) -> Unit,
    val isSearchPending: Boolean,
    val textTransform: (String) -> String,
) {

    @Composable
    operator fun BoxScope.invoke() {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🔍", fontSize = 14.sp)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the field all the width left after the glyph, the 8 dp spacer and
            // the spinner. Both onDone and onSearch hide the keyboard, so either IME action closes
            // it. movieToolbarSearchDecoration receives the query, textTransform and colors for
            // the decoration box.
            BasicTextField(
                value = searchQuery,
                onValueChange = onSearch,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFocusRequester)
                    .onFocusChanged { state ->
                        if (!state.isFocused) {
                            // Closes the keyboard whenever focus moves off the field, so it does
                            // not stay open over other controls.
                            keyboardController?.hide()
                        }
                    },
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onDone = {
                    keyboardController?.hide()
                }, onSearch = {
                    keyboardController?.hide()
                }),
                singleLine = true,
                decorationBox = movieToolbarSearchDecoration(searchQuery, textTransform, colors),
            )
            // The spinner comes after the weighted field, so showing it narrows the field by 16
            // dp.
            if (isSearchPending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.primary,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
