/*
 * Renders a string editor as a barcode-capable field: a label with optional tip and decorators
 * above a barcode input, all inside a component that disappears when the editor's visibility is
 * Hidden. The editor state is read once and shared by the label's validity and the input. When a
 * capture callback is given, it is wrapped into a parameterless suspend handler that builds a
 * field event from the page and document identifiers, so the input can start a capture without
 * knowing those identifiers.
 */
package telriren.barcode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.ComponentEvent
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Page
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.CompStringEditorState
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility

@Composable
internal fun JoyBarcodeComponent(
    editor: AbstractCompStringEditor,
    modifier: Modifier = Modifier,
    borders: Boolean,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    origin: Origin,
    maxLines: Int,
    mode: Mode,
    minLines: Int,
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String)? = null,
    onSignal: (Signal<String>) -> Unit,
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    decoratorConfig: DecoratorConfig
) {
    val state = editor.state.watchAsState<CompStringEditorState>()
    // Keyed on the visibility value alone, so this flag is recomputed only when that value
    // changes.
    val isVisible = remember(state.visibility) {
        state.visibility != Visibility.Hidden
    }

    // The field is read-only if either the editor is disabled or the whole form is in readonly
    // mode.
    val readOnly = editor.disabled || mode == Mode.readonly

    JoyComponent(visible = isVisible, modifier = modifier) {
        val barcodeHandler: (suspend () -> String)? = if (onCapture != null) {
            // Every identifier and the callback are keys, so the handler is rebuilt whenever one
            // changes and never sends a stale page or document id.
            remember(editor, page, documentId, documentIdentifier, fileId, fieldPositionId, onCapture) {
                suspend {
                    onCapture.invoke(
                        ComponentEvent.FieldEvent(
                            componentEditor = editor,
                            page = page,
                            documentId = documentId,
                            documentIdentifier = documentIdentifier,
                            fileId = fileId,
                            fieldPositionId = fieldPositionId,
                        )
                    )
                }
            }
        } else {
            // No callback means the input gets no capture handler at all.
            null
        }

        JoyFieldLabel(
            modifier = Modifier,
            id = editor.id,
            title = editor.title,
            validity = if (editor.required) state.validity else null,
            hasTrailingIcon = editor.tip?.visible ?: false,
            decorators = editor.decorators.watchAsState(),
            onDecoratorClick = onDecoratorClick,
            visibleLimitInFields = decoratorConfig.visibleLimitInFields
        ) {
            editor.tip?.let { tip ->
                JoyTip(tip = tip, id = editor.id)
            }
        }

        JoyBarcodeInput(
            editor = editor,
            modifier = Modifier,
            maxLines = maxLines,
            minLines = minLines,
            state = state,
            readOnly = readOnly,
            borders = borders,
            origin = origin,
            barcodeHandler = barcodeHandler,
            onSignal = onSignal
        )
    }
}
