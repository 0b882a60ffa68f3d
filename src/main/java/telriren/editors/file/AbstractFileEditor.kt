/*
 * Keeps a file field's url list in a state flow; adding and removing both rewrite the list, store
 * it as the field's value and state, and return it.
 */
package telriren.editors.file

import cinematic.Live
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.editors.components.ComponentEditor
import telriren.editors.components.ComponentState
import telriren.fields.Field
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

data class FileEditorState(
    val files: List<String>,
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/** Edits a field whose value is a list of file urls. */
abstract class AbstractFileEditor(field: Field) : ComponentEditor(field) {
    private val live = MutableStateFlow(
        FileEditorState((field.value as? List<*>)?.filterIsInstance<String>().orEmpty(), visibility(), validity(field.value))
    )
    override val state: Live<FileEditorState> get() = live

    /** Adds the [urls] that an upload returned. */
    fun add(urls: List<String>) = store(live.value.files + urls)

    /**
     * Removes only the first matching url: [a, b, a] minus a gives [b, a]; an absent url leaves
     * the list as it is.
     */
    fun remove(url: String) = store(live.value.files - url)

    private fun store(files: List<String>): List<String> {
        component = component.copy(value = files)
        // A required field with no urls left is invalid.
        live.value = live.value.copy(files = files, validity = validity(files))
        return files
    }
}
