/*
 * Wraps an outlined text field for a string editor. It keeps a local copy of the text, writes each
 * keystroke to the editor with its origin and signals Change. It also signals Focus or Blur, with
 * the current text, whenever focus actually changes. Borders can be hidden by making them
 * transparent, and the error look follows an Invalid validity.
 */
package telriren.text

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.CompStringEditorState
import telriren.editors.table.Origin
import telriren.tools.validation.Invalid

/** A string field's input: typing stores the value and signals Change; focus and blur are signalled. */
@Composable
fun JoyTextInput(
    editor: AbstractCompStringEditor,
    modifier: Modifier,
    borders: Boolean,
    maxLines: Int,
    origin: Origin,
    state: CompStringEditorState,
    minLines: Int,
    readonly: Boolean,
    onSignal: (Signal<String>) -> Unit,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // The local copy lets typing show at once, without waiting for the state to come back from the
    // editor.
    var text by remember { mutableStateOf(state.text) }
    // A value stored from elsewhere, such as a scan, replaces what the input shows.
    LaunchedEffect(state.text) { text = state.text }
    // Focus is tracked so that only real changes are signalled; onFocusChanged also reports when
    // the field first attaches, which would otherwise send a Blur.
    var focused by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            editor.value(it, origin)
            onSignal(Signal.Change(it))
        },
        modifier = modifier
            .fillMaxWidth()
            .testTag("comp-input-${editor.id}")
            .focusRequester(editor.focusRequester)
            .onFocusChanged {
                if (it.isFocused != focused) {
                    focused = it.isFocused
                    // Focus and Blur carry the text as it stands at that moment.
                    onSignal(if (it.isFocused) Signal.Focus(text) else Signal.Blur(text))
                }
            },
        readOnly = readonly,
        singleLine = maxLines == 1,
        maxLines = maxLines,
        minLines = minLines,
        isError = state.validity is Invalid,
        trailingIcon = trailingIcon,
        colors = if (borders) OutlinedTextFieldDefaults.colors()
            else OutlinedTextFieldDefaults.colors(unfocusedBorderColor = Color.Transparent, focusedBorderColor = Color.Transparent),
    )
}
