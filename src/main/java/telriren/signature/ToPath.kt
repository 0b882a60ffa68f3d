package telriren.signature

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/**
 * An empty list gives an empty Path; a single point gives only a moveTo, which draws nothing when
 * stroked.
 */
fun List<Offset>.toPath(): Path = Path().apply {
    forEachIndexed { index, point ->
        if (index == 0) {
            // If it's the first point, move to it
            moveTo(point.x, point.y)
        } else {
            // For each subsequent point, draw a line to it
            lineTo(point.x, point.y)
        }
    }
}
