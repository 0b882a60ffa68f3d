/*
 * Turns drag gestures into drawing callbacks: start, then each point, then end. A cancelled drag
 * ends the stroke the same way a finished one does.
 */
package telriren.utils

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

/** Reports a drag as a drawn stroke: its start, each point it passes and its end. */
fun Modifier.onDrawing(
    onDrawingProgress: (Offset) -> Unit,
    onDrawingStarted: () -> Unit,
    onDrawingEnded: () -> Unit,
): Modifier = composed {
    // The gesture loop is keyed on Unit and never restarts, so rememberUpdatedState lets it call
    // the newest callbacks after recomposition.
    val progress by rememberUpdatedState(onDrawingProgress)
    val started by rememberUpdatedState(onDrawingStarted)
    val ended by rememberUpdatedState(onDrawingEnded)
    pointerInput(Unit) {
        // Started fires before the first point, so a listener can open a new stroke before any
        // points arrive.
        detectDragGestures(
            onDragStart = { start ->
                started()
                progress(start)
            },
            onDragEnd = { ended() },
            onDragCancel = { ended() },
            onDrag = { change, _ -> progress(change.position) },
        )
    }
}
