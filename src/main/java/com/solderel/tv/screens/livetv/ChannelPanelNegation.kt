/*
 * Returns the logical negation of the flag, without any suspension point.
 */
package com.solderel.tv.screens.livetv

internal class ChannelPanelNegation {
    suspend operator fun invoke(value: Boolean): Boolean {
        return !value
    }
}
