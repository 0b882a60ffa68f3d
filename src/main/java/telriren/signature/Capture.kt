/*
 * Shows a signature capture panel, either in a full-width dialog or inline, where the user draws
 * strokes or types text and then submits or cancels. Capture keeps all editing state in remembered
 * Compose state: in-progress touch points, finished stroke paths, a redo stack, typed text, the
 * stored URL and a deleted flag. Canvas callbacks turn collected points into a path when a stroke
 * ends. Undo, redo and delete move paths between lists or reset everything, and the submit
 * controls receive that state to produce the captured value. SignatureCapture wraps Capture so
 * that a captured value is written into the editor, then signalled as a change, then handed to the
 * caller.
 */
package telriren.signature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.rememberLive
import telriren.Signal
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.internal.components.DeleteConfirmationDialog

/**
 * Lays out the capture UI and owns its state. The same content is either shown in a Dialog or
 * composed inline, depending on useDialog.
 */
@Composable
fun Capture(
    editor: SignatureEditor,
    title: String,
    hideLegalVerbiage: Boolean,
    maxAllowedSizeMB: Int? = null,
    url: String? = null,
    onCaptured: (url: String) -> Unit,
    onCanceled: () -> Unit,
    useDialog: Boolean = true,
) {
    // Set by the Delete button and cleared by both dismiss and confirm in the confirmation dialog
    // below.
    val (showDeleteConfirmation, setShowDeleteConfirmation) = remember {
        mutableStateOf(
            false
        )
    }
    // Seeded from url only on first composition, since remember has no key, so a later url
    // argument does not replace it; it becomes null once deletion is confirmed.
    val (storedUrl, setStoredUrl) = remember {
        mutableStateOf(url)
    }

    // Typed signature text; while it is non-empty, Undo and Redo are disabled, and it counts
    // toward signatureExists.
    val (inputText, setInputText) = remember {
        mutableStateOf(
            ""
        )
    }
    // Set only when deletion is confirmed, and passed to the submit controls so they can tell a
    // deliberately cleared signature from one that was never changed.
    val (deletedSignature, setDeletedSignature) = remember {
        mutableStateOf(
            false
        )
    }
    // Canvas size reported through onSizeChanged; it stays null until the canvas has been
    // measured.
    val (bounds, setBounds) = remember {
        mutableStateOf<Size?>(
            null
        )
    }
    // Offsets of the stroke currently being drawn; they become a Path and are cleared when the
    // stroke ends.
    val points = remember {
        mutableStateListOf<Offset>()
    }

    // Paths removed by Undo, newest at the end, waiting for Redo. It is cleared when a new stroke
    // finishes or the signature is deleted, so Redo never reinserts a stroke on top of newer
    // drawing.
    val undoPathStack = remember {
        mutableStateListOf<Path>()
    }

    // Completed strokes in drawing order; the last element is the one Undo removes.
    val pathNodes = remember {
        mutableStateListOf<Path>()
    }
    // Gates point collection: progress events add points only between onDrawingStarted and
    // onDrawingEnded, so stray events outside a stroke are dropped.
    var isDrawing by remember {
        mutableStateOf(false)
    }
    val live = rememberLive(editor.state)
    val fontFamilyResolver = LocalFontFamilyResolver.current
    val localDensity = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    val baseTextStyle = LocalTextStyle.current
    // Cursive 60 sp black style, used for typed text on the canvas and passed with textMeasurer to
    // the submit controls.
    val signatureTextStyle = baseTextStyle.copy(
        color = Color.Black, fontSize = 60.sp, fontFamily = FontFamily.Cursive
    )
    // Built from the current font resolver, density and layout direction, so measurements match
    // how the text is drawn here.
    val textMeasurer = TextMeasurer(
        fontFamilyResolver, localDensity, layoutDirection
    )
    // True if there is a stored URL, at least one stroke, or typed text. For example, right after
    // a confirmed delete all three are empty, so this is false.
    val signatureExists = storedUrl != null || pathNodes.isNotEmpty() || inputText.isNotEmpty()

    // Undo moves the last stroke from pathNodes onto undoPathStack, and Redo moves the last entry
    // back. Each button is enabled only when its source list is non-empty, so last() is never
    // reached on an empty list.
    val editActions: @Composable (atReducedSize: Boolean) -> Unit = { atReducedSize ->
        IconButton(
            onClick = {
                val node = pathNodes.last()
                undoPathStack.add(node)
                pathNodes.remove(node)
            },
            modifier = Modifier, enabled = inputText.isEmpty() && pathNodes.isNotEmpty()
        ) {
            Text("Undo", style = MaterialTheme.typography.labelSmall)
        }
        IconButton(
            onClick = {
                val node = undoPathStack.last()
                pathNodes.add(node)
                undoPathStack.remove(node)
            },
            modifier = Modifier, enabled = inputText.isEmpty() && undoPathStack.isNotEmpty(),
        ) {
            Text("Redo", style = MaterialTheme.typography.labelSmall)
        }

        // The delete slot stays reserved in the compact layout even without content
        if (atReducedSize || signatureExists) {
            // The Delete slot appears in the compact layout even with nothing to delete, but stays
            // disabled until signatureExists. It only opens the confirmation; clearing happens in
            // onDelete.
            IconButton(
                onClick = {
                    setShowDeleteConfirmation(
                        true
                    )
                },
                enabled = signatureExists,
                colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.testTag(editor.id + "-capture-delete"),
            ) {
                Text("Delete", style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    val content: @Composable () -> Unit = {
        BoxWithConstraints {
            // Heights under 320 dp select the compact layout. For example, a 300 dp tall container
            // places canvas and controls in one row, with smaller vertical padding and no 200 dp
            // minimum height.
            val isReducedSize = maxHeight < 320.dp
            // Wraps SignatureCanvas with the shared state so each layout only supplies a modifier.
            // Ending a stroke appends the points as one Path, empties points for the next stroke
            // and clears the redo stack. fillHeight lets the canvas take the row's full height in
            // compact mode.
            val viewContainer: @Composable (mod: Modifier) -> Unit = {
                SignatureCanvas(
                    storedUrl,
                    inputText,
                    pathNodes,
                    points,
                    maxAllowedSizeMB,
                    isDrawing,
                    textMeasurer,
                    signatureTextStyle,
                    onDrawingStarted = {
                        isDrawing = true
                    }, onDrawingProgress = { change ->
                        if (isDrawing) {
                            points.add(change)
                        }
                    }, onDrawingEnded = {
                        isDrawing = false
                        pathNodes.add(points.toPath())
                        points.clear()
                        undoPathStack.clear()
                    }, onSizeChanged = {
                        setBounds(it)
                    }, modifier = it, fillHeight = isReducedSize
                )
            }

            // Dp.Unspecified leaves no minimum height in compact mode, while the full layout keeps
            // at least 200 dp.
            Surface(
                shape = MaterialTheme.shapes.large, modifier = Modifier
                    .testTag(editor.id + "-capture")
                    .padding(vertical = if (isReducedSize) 4.dp else 16.dp, horizontal = 8.dp)
                    .fillMaxWidth()
                    .heightIn(min = if (isReducedSize) Dp.Unspecified else 200.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Validity is passed only for required editors. The trailing slot holds edit
                    // actions only in the full layout, because the compact layout puts them beside
                    // the canvas.
                    CaptureHeader(
                        editor, title, if (editor.required) live.validity else null
                    ) {
                        if (!isReducedSize) {
                            editActions(false)
                        }
                    }

                    if (isReducedSize) {
                        // The canvas takes the remaining width, and a right-hand column holds edit
                        // actions at the top and submit actions at the bottom.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            viewContainer(Modifier.weight(1f).fillMaxHeight())
                            Column(
                                horizontalAlignment = Alignment.End,
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .padding(start = 8.dp)
                            ) {
                                Row {
                                    editActions(true)
                                }
                                // Takes the leftover height so the submit row sits at the bottom
                                // of the column.
                                Spacer(modifier = Modifier.weight(1f))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // initialValue is the url parameter, not storedUrl, so it
                                    // keeps the value the panel opened with even after a confirmed
                                    // delete.
                                    CaptureSubmitActions(
                                        editor = editor,
                                        inputText = inputText,
                                        pathNodes = pathNodes,
                                        deletedSignature = deletedSignature,
                                        bounds = bounds,
                                        textMeasurer = textMeasurer,
                                        signatureTextStyle = signatureTextStyle,
                                        points = points,
                                        initialValue = url,
                                        onCanceled = onCanceled,
                                        onCaptured = onCaptured
                                    )
                                }
                            }
                        }
                    } else {
                        // fill = false lets the canvas be shorter than the remaining space, so the
                        // action buttons follow directly below it.
                        viewContainer(Modifier.weight(1f, fill = false))
                        CaptureActionButtons(
                            editor = editor,
                            inputText = inputText,
                            pathNodes = pathNodes,
                            deletedSignature = deletedSignature,
                            bounds = bounds,
                            textMeasurer = textMeasurer,
                            signatureTextStyle = signatureTextStyle,
                            points = points,
                            initialValue = url,
                            onCanceled = onCanceled,
                            onCaptured = onCaptured
                        )
                    }

                    if (showDeleteConfirmation) {
                        // Confirming resets every input behind signatureExists (stored URL,
                        // strokes, redo stack and text), marks deletedSignature, then closes the
                        // dialog.
                        DeleteConfirmationDialog(
                            fieldType = "signature",
                            onDismiss = {
                                setShowDeleteConfirmation(
                                    false
                                )
                            },
                            onDelete = {
                                setStoredUrl(null)
                                pathNodes.clear()
                                undoPathStack.clear()
                                setInputText("")
                                setDeletedSignature(true)
                                setShowDeleteConfirmation(false)
                            },
                            title = "Delete Signature"
                        )
                    }
                }
            }
        }
    }


    if (useDialog) {
        // usePlatformDefaultWidth = false lets the content set its own width instead of the
        // platform dialog width; dismissing the dialog calls onCanceled.
        Dialog(
            properties = DialogProperties(usePlatformDefaultWidth = false), onDismissRequest = onCanceled
        ) {
            content()
        }
    } else {
        content()
    }

}


/**
 * Binds Capture to a SignatureEditor, using the editor's title and wrapping onCaptured so the
 * editor is updated first.
 */
@Composable
fun SignatureCapture(
    editor: SignatureEditor,
    hideLegalVerbiage: Boolean = true,
    maxAllowedSizeMB: Int? = null,
    url: String? = null,
    origin: Origin? = Origin.User,
    useDialog: Boolean = true,
    onSignal: (Signal<String>) -> Unit,
    onCaptured: (url: String) -> Unit,
    onCanceled: () -> Unit,
) {

    // Keyed so the same lambda is reused until the editor, origin or either callback changes. The
    // editor receives the value with origin first, then Signal.Change is emitted, then onCaptured
    // gets the same string.
    val callback = remember(editor, origin, onSignal, onCaptured) {
        { signature: String ->
            editor.value(signature, origin)
            onSignal(Signal.Change(signature))
            onCaptured(signature)
        }
    }

    // Arguments are positional, so callback fills Capture's onCaptured parameter and onCanceled
    // passes through unchanged.
    Capture(
        editor,
        editor.title,
        hideLegalVerbiage,
        maxAllowedSizeMB,
        url,
        callback,
        onCanceled,
        useDialog
    )
}
