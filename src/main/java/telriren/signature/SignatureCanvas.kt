/*
 * Shows a signature field that displays a stored signature image or a live drawing canvas. Touch
 * gestures on the box go to the caller through the start, progress and end callbacks. The caller
 * keeps the strokes, in-progress points and typed name, and passes them back in to be drawn. The
 * canvas reports its drawing size to the caller on every draw pass.
 */
package telriren.signature

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import telriren.image.Image
import telriren.utils.onDrawing

/**
 * maxAllowedSizeMB is only passed on to Image, so it has no effect while the canvas is showing.
 */
@Composable
fun SignatureCanvas(
    url: String?,
    text: String,
    paths: List<Path>,
    points: List<Offset>,
    maxAllowedSizeMB: Int? = null,
    drawing: Boolean,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    onDrawingStarted: () -> Unit,
    onDrawingProgress: (Offset) -> Unit,
    onDrawingEnded: () -> Unit,
    onSizeChanged: (Size) -> Unit,
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false
) {
    // The gesture modifier sits on the outer box, so drawing can start even while the stored image
    // is displayed, and clipToBounds keeps any rendering inside the bordered area.
    Box(
        modifier = modifier
            .clipToBounds()
            .onDrawing(
                onDrawingProgress = onDrawingProgress,
                onDrawingStarted = onDrawingStarted,
                onDrawingEnded = onDrawingEnded
            )
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = MaterialTheme.shapes.extraSmall
            )
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = MaterialTheme.shapes.extraSmall
            )
    ) {
        // Any stroke, active drawing or typed name replaces the stored image. For example, a
        // non-empty url with no paths but text "A" still shows the canvas.
        if (!url.isNullOrEmpty() && !drawing && paths.isEmpty() && text.isEmpty()) {
            // The alt text is the first 20 characters of the url, and the image height is kept
            // between 200 and 400 dp.
            Image(
                url = url,
                alt = url.take(20),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp, max = 400.dp)
                    .clip(RoundedCornerShape(8.dp)),
                maxAllowedSizeMB = maxAllowedSizeMB
            )
        } else {
            // Use a fixed height if not filling the entire modifier height
            val canvasModifier = if (fillHeight) {
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .fillMaxWidth()
                    .height(200.dp)
            }

            // onSizeChanged runs on every redraw, not only when the size changes, so the caller
            // can receive the same size many times. Strokes and name are always drawn in black,
            // whatever the theme.
            Canvas(
                modifier = canvasModifier,
                onDraw = {
                    // Track size changes within the Canvas
                    onSizeChanged(size)

                    // Draw paths and points
                    drawSignature(
                        scope = this,
                        textMeasurer = textMeasurer,
                        textStyle = textStyle,
                        paths = paths,
                        points = points,
                        name = text,
                        color = Color.Black
                    )
                }
            )
        }
    }
}
