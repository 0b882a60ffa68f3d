/*
 * Composable that shows a table field as a full grouped view: header buttons, a filter and sort
 * row, the row list, an add-row button when editing is allowed, and a row-form dialog. It reads
 * editor.columns and editor.state through watchAsState, so the view recomposes when they change.
 * User actions go back to the editor: showRowForm, rows.append, hideRowForm, filter and sort.
 */
package telriren.table

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.watchAsState
import telriren.Mode
import telriren.editors.TableFieldEditor
import kotlinx.coroutines.launch

@Composable
fun FullGroupView(editor: TableFieldEditor, mode: Mode, onClose: () -> Unit, uploadHandler: (suspend () -> List<String>)?) {
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        // Held here rather than inside FullTableBody so the add button can scroll the same list
        // the body renders.
        val body = rememberLazyListState()
        // Keyed on editor, so the same columns object is reused across recompositions until a
        // different editor is passed.
        val columns = remember(editor) { editor.columns }
        val columnsState = columns.state.watchAsState()
        val scope = rememberCoroutineScope()
        val state = editor.state.watchAsState()

        FullTableHeaderButtons(editor = editor, onClose = onClose) {
            editor.showRowForm()
        }
        // The first two callbacks both call columns.filter, and the third calls columns.sort.
        FilterRow(columnsState, { columns.filter(it) }, { columns.filter(it) }, { columns.sort(it) })
        FullTableBody(editor, body, mode, uploadHandler)
        // The add button appears only when the field is enabled and the mode is not readonly.
        if (!editor.field.disabled && mode != Mode.readonly) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The target index is totalItemsCount minus one, floored at zero, so an empty list
                // scrolls to index 0 rather than -1.
                Button(
                    onClick = { editor.rows.append()
                        scope.launch {
                            // Bring the appended row into view
                            body.animateScrollToItem((body.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                        }
                              },
                    shape = RoundedCornerShape(8.dp),
                    content = {
                        Icon(Icons.Filled.Add, contentDescription = "Add", tint = Color.Unspecified)
                    }
                )
            }
        }

        // The dialog exists only while state.form is non-null, and dismissing it asks the editor
        // to hide the row form.
        state.form?.let { formContext ->
            Dialog(
                onDismissRequest = { editor.hideRowForm() },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                ),
            ) {
                // Turning off usePlatformDefaultWidth lets this surface take 80% of the window in
                // both width and height.
                Surface(modifier = Modifier.fillMaxSize(0.8f)) {
                    FullGroupViewRowForm(editor = editor, form = formContext, mode = mode, uploadHandler = uploadHandler)
                }
            }
        }
    }
}
