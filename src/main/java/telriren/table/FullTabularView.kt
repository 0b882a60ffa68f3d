/*
 * Lays out a full table editor as one column: header buttons, a filter row over the watched column
 * state, the table body, an optional add-row button and a row-form dialog. The editor object
 * drives everything: its columns supply filter and sort callbacks, its rows receive appended
 * entries, and its state decides whether the row form is open. One LazyListState is shared by the
 * body and the add button, so appending can scroll the list that the body renders.
 */
package telriren.table

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.watchAsState
import telriren.Mode
import telriren.editors.TableFieldEditor
import kotlinx.coroutines.launch

/**
 * The uploadHandler may be null and is passed unchanged to both the body and the row form;
 * lazyListState defaults to one remembered here, and callers can pass their own to control
 * scrolling from outside.
 */
@Composable
fun FullTabularView(
    editor: TableFieldEditor,
    mode: Mode,
    onClose: () -> Unit,
    uploadHandler: (suspend () -> List<String>)?,
    lazyListState: LazyListState = rememberLazyListState(),
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(8.dp)
    ) {
        // Keyed on editor, so the columns object is fetched again only when a different editor
        // instance is passed.
        val columns = remember(editor) { editor.columns }
        val cols = columns.state.watchAsState()
        // This scope belongs to the composition, which lets the click handler launch the
        // suspending scroll animation.
        val coroutineScope = rememberCoroutineScope()
        val state = editor.state.watchAsState()
        FullTableHeaderButtons(editor, onClose, editor::showRowForm)
        FilterRow(cols, columns::filter, columns::filter, columns::sort)
        FullTableBody(editor, lazyListState, mode, uploadHandler)
        // Rows can be added only when the field is enabled and the mode is anything other than
        // readonly.
        if (!editor.field.disabled && mode != Mode.readonly) {

                Row(modifier = Modifier.fillMaxWidth()){
                    Button(
                        onClick = {
                            editor.rows.append()
                            coroutineScope.launch {
                                // The scroll target is the new row, the last one.
                                lazyListState.animateScrollToItem(editor.rows.state.value.current.lastIndex)
                            }
                        },
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(
                            text = "+",
                            color = Color.White,
                            style = LocalTextStyle.current.copy(
                                baselineShift = BaselineShift.None
                            )
                        )
                    }
                }
        }
        // The dialog exists only while the editor state holds a form; dismissing it calls
        // hideRowForm, so the editor decides visibility, not local UI state.
        state.form?.let { form ->
            Dialog(
                onDismissRequest = { editor.hideRowForm() },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                // Platform default width is turned off above, so this surface takes 80% of the
                // dialog window in both directions.
                Surface(
                    modifier = Modifier
                        .fillMaxSize(fraction = 0.8f)
                )
                {
                    FullTabularRowForm(editor, form, mode, uploadHandler)
                }
            }
        }

    }
}
