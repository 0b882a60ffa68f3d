/*
 * Keeps a string field's text in a state flow and, on each edit, stores it as the field's value
 * and revalidates it.
 */
package telriren.editors.components

import cinematic.Live
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.editors.table.Origin
import telriren.fields.Field
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

data class CompStringEditorState(
    val text: String,
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/** Edits a field whose value is one string. */
abstract class AbstractCompStringEditor(field: Field) : ComponentEditor(field) {
    /**
     * A value that isn't a String starts the text as empty, while validity is still judged on the
     * original value.
     */
    private val live = MutableStateFlow(
        CompStringEditorState(field.value as? String ?: "", visibility(), validity(field.value))
    )
    override val state: Live<CompStringEditorState> get() = live

    /** Stores [text] as the field's value; [origin] says who made the edit. */
    fun value(text: String, origin: Origin?) {
        component = component.copy(value = text)
        // For a required field, an empty text makes it invalid.
        live.value = live.value.copy(text = text, validity = validity(text))
    }
}

class TextEditor(field: Field) : AbstractCompStringEditor(field)

class BarcodeEditor(field: Field) : AbstractCompStringEditor(field)
