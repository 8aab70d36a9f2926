/*
 * Holds fourteen values for a focusable button so screenLambda68 can be called later as a
 * two-argument function, with the Composer and Int it is invoked with appended last.
 */
package com.solderel.tv.screens.movies

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color

internal class FocusableButtonContent(
    private val width: Float,
    private val primaryColor: Long,
    private val secondaryColor: Long,
    private val tint: Color?,
    private val minWidth: Float,
    private val spacing: Float,
    private val focusRequester: FocusRequester,
    private val onClickA: Function0<*>,
    private val onClickB: Function0<*>,
    private val onClickC: Function0<*>,
    private val content: Function3<*, *, *, *>,
    private val index: Int,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw unless p1 is a Composer and p2 an Int. width, minWidth and spacing are all
     * Float, the three click callbacks share a type, and index, changed and changed1 are all Int,
     * so a swapped argument still compiles.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        screenLambda68(
            width, primaryColor, secondaryColor, tint, minWidth, spacing, focusRequester,
            onClickA, onClickB, onClickC, content, index, changed, changed1,
            p1 as Composer, p2 as Int,
        )
}
