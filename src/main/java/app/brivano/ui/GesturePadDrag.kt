/*
 * Turns one drag across an n×n pattern grid into an ordered list of cell indices. Each pointer
 * position is matched to a cell within the hit radius. New cells are added through
 * AppLock.withIntermediate. selected, fingerState and doneState are shared with the caller for
 * drawing. Only a finished, non-empty drag sets doneState and passes the sequence to onDrawn.
 */
package app.brivano.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import app.brivano.data.AppLock

internal suspend fun PointerInputScope.gesturePadDrag(enabled: Boolean, selected: SnapshotStateList<Int>, fingerState: MutableState<Offset?>, doneState: MutableState<Boolean>, n: Int, onDrawn: (List<Int>) -> Unit) {
        if (!enabled) return
        fun center(i: Int): Offset {
            // Cell size comes from the width alone. With width 300 and n=3 the cell is 100, so
            // index 5 (col 2, row 1) is centred at (250,150).
            val cell = size.width / n.toFloat()
            val col = i % n
            val row = i / n
            return Offset(cell * (col + 0.5f), cell * (row + 0.5f))
        }
        fun hitIndex(p: Offset): Int? {
            val cell = size.width / n.toFloat()
            // The radius is 0.42 of a cell, so touches in the gaps between dots hit nothing.
            val r = cell * 0.42f
            for (i in 0 until n * n) {
                val c = center(i)
                if ((c - p).getDistance() <= r) return i
            }
            return null
        }
        fun addHit(p: Offset) {
            val idx = hitIndex(p) ?: return
            // A cell that is already selected is ignored, so each index appears at most once.
            if (selected.contains(idx)) return
            // The whole list is replaced with withIntermediate's result rather than just appending
            // idx.
            val seq = AppLock.withIntermediate(selected.toList(), idx, n)
            selected.clear()
            selected.addAll(seq)
        }
        detectDragGestures(
            onDragStart = { p ->
                selected.clear()
                doneState.value = false
                fingerState.value = p
                addHit(p)
            },
            onDragEnd = {
                fingerState.value = null
                if (selected.isNotEmpty()) {
                    // A cancelled drag clears the selection and never reaches this line, so
                    // onDrawn is not called.
                    doneState.value = true
                    onDrawn(selected.toList())
                }
            },
            onDragCancel = {
                fingerState.value = null
                selected.clear()
            },
        ) { change, _ ->
            change.consume()
            fingerState.value = change.position
            addHit(change.position)
        }
    }
