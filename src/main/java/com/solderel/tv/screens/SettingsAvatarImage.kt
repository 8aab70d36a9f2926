/*
 * Fills its enclosing Box with a drawable resource clipped to rounded corners, or draws nothing at
 * all when no resource id is given.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.SettingsAvatarImage(
  resId: Int?,
) {
  // painterResource needs a non-null id, so a null resId leaves the Box empty instead of loading
  // an image.
  if (resId != null) {
    Image(
      painter = painterResource(id = resId),
      contentDescription = null,
      modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)),
    )
  }
}
