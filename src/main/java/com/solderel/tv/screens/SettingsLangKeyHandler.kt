/*
 * Maps key releases on a language picker to actions. Left and right step the centered entry
 * through settingsLangNavigate with -1 or 1. Center or Enter selects the code of the LANGUAGE_LIST
 * entry at centerIndex, and Back or Escape dismisses. Instances are passed wherever a key-event
 * lambda is expected.
 */
package com.solderel.tv.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
class SettingsLangKeyHandler(
  private val onSelect: (String) -> Unit,
  private val onDismiss: () -> Unit,
  private val scope: CoroutineScope,
  private val lastNav: MutableLongState,
  private val centerIndex: MutableIntState,
  private val itemCount: Int,
  private val centerScale: Animatable<Float, AnimationVector1D>,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // Only KeyUp is acted on and KeyDown returns false, so one press triggers a single action, not
    // two.
    if (event.type != KeyEventType.KeyUp) return false
    var handled = false
    when (event.key) {
      Key.DirectionLeft -> { settingsLangNavigate(scope, lastNav, centerIndex, itemCount, centerScale, -1); handled = true }
      Key.DirectionRight -> { settingsLangNavigate(scope, lastNav, centerIndex, itemCount, centerScale, 1); handled = true }
      // centerIndex must stay inside LANGUAGE_LIST's bounds, or this lookup throws.
      Key.DirectionCenter, Key.Enter -> { onSelect(LANGUAGE_LIST[centerIndex.intValue].code); handled = true }
      Key.Back, Key.Escape -> { onDismiss(); handled = true }
      else -> {}
    }
    // Keys not listed return false, so the event is not consumed here.
    return handled
  }
}
