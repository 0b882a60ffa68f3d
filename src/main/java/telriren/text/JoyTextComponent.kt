/*
 * Renders a string editor as a labelled text field, with the label and tip above the input. It
 * watches the editor's state so that visibility and validity follow it, and passes the label's
 * validity only when the editor is required.
 */
package telriren.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Decorator
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.Origin
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility

@Composable
fun JoyTextComponent(
    editor: AbstractCompStringEditor,
    modifier: Modifier = Modifier,
    borders: Boolean,
    maxLines: Int,
    origin: Origin,
    minLines: Int,
    mode: Mode,
    onSignal: (Signal<String>) -> Unit,
    decoratorConfig: DecoratorConfig,
    onDecoratorClick: ((Decorator) -> Unit)? = null
) {
    // The label and the input both read this one state snapshot.
    val state = editor.state.watchAsState()
    // Keyed on visibility, so it is recomputed only when that changes. Any value other than Hidden
    // counts as visible.
    val isVisible = remember(state.visibility) { state.visibility != Visibility.Hidden }
    // Either flag alone makes the input read-only, for example a disabled editor in an editable
    // mode.
    val readonly = editor.disabled || mode == Mode.readonly
    // The label and the input share the single visibility flag.
    JoyComponent(isVisible, modifier) {
        // LABEL
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = if (editor.required) state.validity else null,
            hasTrailingIcon = editor.tip?.visible ?: false,
            decorators = editor.decorators.watchAsState(),
            onDecoratorClick = onDecoratorClick,
            visibleLimitInFields = decoratorConfig.visibleLimitInFields
        ) { editor.tip?.let { JoyTip(it, editor.id) } }
        // INPUT
        JoyTextInput(editor, Modifier, borders, maxLines, origin, state, minLines, readonly, onSignal)
    }
}
