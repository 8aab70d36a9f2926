/*
 * Turns remote-control key events on the category panel into a move-a-category mode, and returns
 * true when it consumes an event. A long press of OK copies the categories into dragItems and
 * records the grabbed position in dragIdx. While dragging, Up and Down swap the grabbed item with
 * its neighbour and move dragIdx with it. A held key moves one step per repeat, and a quick tap
 * moves one step when the key is released. The heldMoved flag links the key-down and key-up
 * branches so that one press never moves twice, and Back clears dragIdx to end the move.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.solderel.tv.data.model.CatItem

/**
 * The caller supplies isDragging separately from dragIdx, so the dragging branches check both.
 * minMovableIdx is the lowest position that Up can reach, so entries above it stay fixed.
 */
internal class CategoryPanelKeyHandler(
    private val isDragging: Boolean,
    private val isNotMovable: Boolean,
    private val dragAllowed: Boolean,
    private val catItems: List<CatItem>,
    private val index: Int,
    private val minMovableIdx: Int,
    private val dragItems: MutableState<List<CatItem>>,
    private val dragIdx: MutableState<Int?>,
    private val dragJustStart: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * heldMoved lives in the companion object, so every handler instance reads and writes the same
     * flag. It stays correct only because the key-down branch with repeatCount 0 resets it before
     * any release is checked.
     */
    private companion object {
        // True once a held direction key has repeated during the current press.
        var heldMoved = false
    }

    /**
     * The when branches are tried in order, and the first one that matches decides whether the
     * event is consumed. For example, a repeating OK press while already dragging fails the first
     * branch and then falls to the held-key branch, which returns false because OK is neither Up
     * nor Down.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Long-press OK to grab category for moving
            !isDragging && !isNotMovable &&
                dragAllowed &&
                event.type == KeyEventType.KeyDown &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter) &&
                event.nativeKeyEvent.repeatCount > 0 -> {
                // The snapshot gives the reorder branches their own list to swap in, so catItems
                // itself is never changed here.
                dragItems.value = catItems.toList()
                dragIdx.value = index
                dragJustStart.value = true
                true
            }
            // Initial press of a direction key while dragging is consumed without moving
            isDragging && dragIdx.value != null &&
                event.type == KeyEventType.KeyDown &&
                event.nativeKeyEvent.repeatCount == 0 && (event.key == Key.DirectionUp || event.key == Key.DirectionDown || event.key == Key.DirectionLeft || event.key == Key.DirectionRight) -> {
                // Resetting the flag here lets the key-up branch tell a tap, which should move,
                // from the end of a hold that has already moved.
                heldMoved = false
                true
            }
            // Held direction key while dragging moves the category
            isDragging && dragIdx.value != null &&
                event.type == KeyEventType.KeyDown &&
                event.nativeKeyEvent.repeatCount > 0 -> when (event.key) {
                Key.DirectionUp -> {
                    heldMoved = true
                    // With minMovableIdx 2 and dragIdx 3, the first repeat swaps items 3 and 2 and
                    // sets dragIdx to 2. Later repeats fail idx > 2, so nothing moves, but the
                    // event is still consumed.
                    val idx = dragIdx.value!!; if (idx > minMovableIdx) {
                        dragItems.value = dragItems.value.toMutableList().apply {
                            val t = this[idx]; this[idx] =
                                this[idx - 1]; this[idx - 1] = t
                        }; dragIdx.value = idx - 1
                    }; true
                }
                Key.DirectionDown -> {
                    heldMoved = true
                    // The upper bound is the last index of dragItems, so a held Down stops at the
                    // end of the list and keeps consuming repeats.
                    val idx = dragIdx.value!!; if (idx < dragItems.value.size - 1) {
                        dragItems.value = dragItems.value.toMutableList().apply {
                            val t = this[idx]; this[idx] =
                                this[idx + 1]; this[idx + 1] = t
                        }; dragIdx.value = idx + 1
                    }; true
                }
                else -> false
            }
            // Back = cancel move
            isDragging &&
                event.type == KeyEventType.KeyUp &&
                event.key == Key.Back -> {
                // This branch does not require dragIdx to be non-null, so Back is consumed on
                // every key-up while dragging. Only dragIdx is cleared, and dragItems keeps its
                // current order.
                dragIdx.value = null
                true
            }
            // Releasing Up or Down after a tap moves one step, using the same bounds as the held-key branch.
            isDragging && dragIdx.value != null &&
                event.type == KeyEventType.KeyUp -> when (event.key) {
                Key.DirectionUp -> {
                    // heldMoved is true if the press already moved through repeats, and then
                    // releasing the key only consumes the event. A single tap leaves the flag
                    // false, so it moves exactly one step here.
                    val idx = dragIdx.value!!; if (!heldMoved && idx > minMovableIdx) {
                        dragItems.value = dragItems.value.toMutableList().apply {
                            val t = this[idx]; this[idx] =
                                this[idx - 1]; this[idx - 1] = t
                        }; dragIdx.value = idx - 1
                    }; true
                }
                Key.DirectionDown -> {
                    val idx = dragIdx.value!!; if (!heldMoved && idx < dragItems.value.size - 1) {
                        dragItems.value = dragItems.value.toMutableList().apply {
                            val t = this[idx]; this[idx] =
                                this[idx + 1]; this[idx + 1] = t
                        }; dragIdx.value = idx + 1
                    }; true
                }
                else -> false
            }
            else -> false
        }
    }
}
