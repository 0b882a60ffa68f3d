/*
 * Wraps RowForm for a table field editor: the title and columns come from the editor's field, and
 * submit and close are passed on to the editor.
 */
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
    // A disabled field forces readonly mode whatever mode is passed in.
    RowForm(
        title = editor.field.title, form, editor.field.columns, if (editor.field.disabled) Mode.readonly else mode, uploadHandler,
        submit = {
            editor.submit()
        },
        closeView = {
            editor.hideRowForm()
        },
    )
}
