/*
 * Shows the editor's row form using the field's title and columns, with submit and close handed
 * back to the editor.
 */
package telriren.table

import androidx.compose.runtime.Composable
import telriren.Mode
import telriren.editors.TableFieldEditor

@Composable
fun FullTabularRowForm(
    editor: TableFieldEditor,
    form: RowEditor?,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?
) {
    // A disabled field always opens readonly, overriding the mode passed in.
    RowForm(
        title = editor.field.title,
        form = form,
        columns = editor.field.columns,
        mode = if (editor.field.disabled) Mode.readonly else mode,
        uploadHandler = uploadHandler,
        submit = { editor.submit() },
        closeView = { editor.hideRowForm() }
    )
}
