/*
 * Builds the parts of a signature capture: a header over the field label, and Cancel and Save
 * buttons. Save draws the finished strokes, the stroke in progress and any typed name into an
 * offscreen bitmap, using drawSignature inside signaturePng. The result is encoded as a PNG data
 * url. CaptureActionButtons only right-aligns CaptureSubmitActions and passes every argument
 * through in the same order.
 */
package telriren.signature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.EncodedImageFormat
import telriren.editors.signature.SignatureEditor
import telriren.tooling.JoyFieldLabel
import telriren.tools.validation.ComponentValidity
import java.util.Base64
import kotlin.math.ceil
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun CaptureHeader(
    editor: SignatureEditor,
    title: String,
    validity: ComponentValidity?,
    actions: @Composable RowScope.() -> Unit,
) {
    // The label is shown with no trailing icon, no decorators and a visibleLimitInFields of 0, and
    // the caller's actions are placed in its row.
    JoyFieldLabel(
        id = editor.id,
        title = title,
        validity = validity,
        hasTrailingIcon = false,
        decorators = null,
        visibleLimitInFields = 0,
        actions = actions,
    )
}

/** The submit actions at the end of a row under the canvas. */
@Composable
fun CaptureActionButtons(
    editor: SignatureEditor,
    inputText: String,
    pathNodes: List<Path>,
    deletedSignature: Boolean,
    bounds: Size?,
    textMeasurer: TextMeasurer,
    signatureTextStyle: TextStyle,
    points: List<Offset>,
    initialValue: String?,
    onCanceled: () -> Unit,
    onCaptured: (url: String) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.End) {
        CaptureSubmitActions(
            editor, inputText, pathNodes, deletedSignature, bounds, textMeasurer, signatureTextStyle, points,
            initialValue, onCanceled, onCaptured,
        )
    }
}

/**
 * Cancel, and Save: what is drawn or typed is drawn at the canvas size into a PNG data url; after a
 * delete with nothing new the value is empty; else the initial value stays.
 */
@Composable
fun CaptureSubmitActions(
    editor: SignatureEditor,
    inputText: String,
    pathNodes: List<Path>,
    deletedSignature: Boolean,
    bounds: Size?,
    textMeasurer: TextMeasurer,
    signatureTextStyle: TextStyle,
    points: List<Offset>,
    initialValue: String?,
    onCanceled: () -> Unit,
    onCaptured: (url: String) -> Unit,
) {
    // The density is read here because composition locals cannot be read inside onClick. It sets
    // how the 3.dp stroke becomes pixels in the bitmap.
    val density = LocalDensity.current
    TextButton(onClick = onCanceled, modifier = Modifier.testTag(editor.id + "-capture-cancel")) { Text("Cancel") }
    Button(
        onClick = {
            val drawn = pathNodes.isNotEmpty() || points.isNotEmpty() || inputText.isNotEmpty()
            onCaptured(
                when {
                    // The order of cases matters. Drawn content is kept only once bounds are
                    // known; with null bounds the check falls through to the later cases. A delete
                    // followed by a new stroke gives a PNG. A delete with nothing new gives "".
                    // Nothing drawn and nothing deleted keeps initialValue, or "" when it is null.
                    drawn && bounds != null -> signaturePng(bounds, density) {
                        drawSignature(this, textMeasurer, signatureTextStyle, pathNodes, points, inputText, Color.Black)
                    }
                    deletedSignature -> ""
                    else -> initialValue.orEmpty()
                }
            )
        },
        modifier = Modifier.testTag(editor.id + "-capture-save"),
    ) { Text("Save") }
}

/** Draws the strokes, the stroke in progress and the typed name, centred. */
fun drawSignature(
    scope: DrawScope,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    paths: List<Path>,
    points: List<Offset>,
    name: String,
    color: Color,
) = with(scope) {
    // The stroke width converts at the scope's density: at density 2 it is 6 px wide.
    val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    paths.forEach { drawPath(it, color, style = stroke) }
    // The unfinished stroke is not in paths yet, so it is drawn from its points here; a Save made
    // mid-stroke still includes it.
    if (points.isNotEmpty()) drawPath(points.toPath(), color, style = stroke)
    if (name.isNotEmpty()) {
        val layout = textMeasurer.measure(name, textStyle)
        // The name is centred by offsetting half the spare space. On a 300-wide canvas with a
        // 100-wide text, x is 100. A text wider than the canvas gets a negative offset and
        // overflows equally on both sides.
        drawText(layout, color, Offset((size.width - layout.size.width) / 2, (size.height - layout.size.height) / 2))
    }
}

internal fun signaturePng(size: Size, density: Density, draw: DrawScope.() -> Unit): String {
    // Each side is rounded up and kept at one pixel or more, so a 120.4 by 0 size gives a 121 by 1
    // bitmap.
    val bitmap = ImageBitmap(ceil(size.width).toInt().coerceAtLeast(1), ceil(size.height).toInt().coerceAtLeast(1))
    // The scope gets the unrounded size, so the centring in drawSignature matches the on-screen
    // canvas. The layout direction is fixed to left-to-right.
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bitmap), size, draw)
    // The non-null assertion throws if Skia returns no encoded data.
    val png = SkiaImage.makeFromBitmap(bitmap.asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes
    // The PNG bytes become a standard base64 data url with the image/png type.
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
}
