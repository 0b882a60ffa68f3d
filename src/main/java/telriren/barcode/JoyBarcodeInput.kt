/*
 * Adds a scan action to the shared text input. Pressing it runs the suspend handler in a
 * coroutine, writes the result into the editor with its origin, and then reports it as a Change
 * signal.
 */
package telriren.barcode

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.CompStringEditorState
import telriren.editors.table.Origin
import telriren.text.JoyTextInput

/** A text input with a scan button, while [barcodeHandler] is given; the scanned string becomes the value. */
@Composable
internal fun JoyBarcodeInput(
    editor: AbstractCompStringEditor,
    modifier: Modifier,
    maxLines: Int,
    minLines: Int,
    state: CompStringEditorState,
    readOnly: Boolean,
    borders: Boolean,
    origin: Origin,
    barcodeHandler: (suspend () -> String)?,
    onSignal: (Signal<String>) -> Unit,
) {
    // The scope is tied to this composition, so a scan still pending when the input leaves the
    // screen is canceled.
    val scope = rememberCoroutineScope()
    // With no handler, or on a read-only field, null is passed, and JoyTextInput shows no scan
    // button.
    val scan: (@Composable () -> Unit)? = if (barcodeHandler != null && !readOnly) {
        {
            IconButton(
                onClick = {
                    scope.launch {
                        val scanned = barcodeHandler()
                        // The editor already holds the scanned value when the Change signal goes
                        // out.
                        editor.value(scanned, origin)
                        onSignal(Signal.Change(scanned))
                    }
                },
                modifier = Modifier.testTag("barcode-scan-${editor.id}"),
                content = ComposableSingletons.scanIcon,
            )
        }
    } else null
    JoyTextInput(editor, modifier, borders, maxLines, origin, state, minLines, readOnly, onSignal, scan)
}
