/*
 * Toggles one index in the picker's selection and writes the new set back through the shared
 * selected state.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState

internal class RefreshPickerToggle(private val isChecked: Boolean, private val idx: Int, private val selected: MutableState<Set<Int>>) : () -> Unit {
    override fun invoke() {
        // A checked index is removed only while more than one is selected, so {2} stays {2} and
        // this toggle cannot empty the selection.
        setRefreshPickerSelected(
            selected,
            if (isChecked && refreshPickerSelected(selected).size > 1)
                refreshPickerSelected(selected) - idx
            else if (!isChecked)
                refreshPickerSelected(selected) + idx
            else
                refreshPickerSelected(selected)
        )
    }
}
