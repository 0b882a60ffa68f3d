package telriren.table

import androidx.compose.runtime.Composable
import telriren.Mode
import telriren.editors.TableFieldEditor

/**
 * Row form for editing a single row
 */
@Composable
fun FullGroupViewRowForm(
    editor: TableFieldEditor,
    form: RowEditor,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?,
) {
    val title = editor.field.title;
    val columns = editor.field.columns;
    // Choosing row options submits the editor's pending row edits, and dismissing hides the row
    // form without submitting.
    RowForm(
        title = title, form, columns, if (editor.field.disabled) Mode.readonly else mode, uploadHandler,
        submit = {
            editor.submit()
        },
        closeView = {
            editor.hideRowForm()
        },
    )
}
