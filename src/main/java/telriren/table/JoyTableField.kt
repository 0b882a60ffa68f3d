/*
 * Renders a table field as a small preview that, when clicked, reveals a large view. Everything is
 * hidden while the editor's live hidden flag is true. The choice between small and large lives in
 * one remembered state, which the large view also receives.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import cinematic.rememberLive
import telriren.FieldEvent
import telriren.Mode
import telriren.Page
import telriren.editors.TableFieldEditor

@Composable
fun JoyTableField(
    editor: TableFieldEditor,
    page: Page,
    previewRows: Int,
    mode: Mode,
    onUpload: (suspend (FieldEvent) -> List<String>)?
    ) {

    val hidden = rememberLive(editor.hidden)
    AnimatedVisibility(visible = !hidden) {
        // Starts small each time this content enters composition, because the remembered state is
        // dropped when the outer visibility removes it.
        val view: MutableState<UIView> = remember {
            mutableStateOf(UIView.small)
        }

        // Follows the editor's live row state so the preview gets the current row count.
        val rowCount = rememberLive(editor.rows.state).current.size

        // Opens the large table UI.
        val onClick: () -> Unit = remember {
            { view.value = UIView.large }
        }

        // Small preview table UI
        Preview(
            editor = editor,
            previewRows = previewRows,
            rowCount = rowCount,
            onClick = onClick
        )

        // Binds this field and page now, so the large view can start uploads without arguments;
        // null leaves upload unavailable.
        val uploadHandler: (suspend () -> List<String>)? = if (onUpload != null) {
            suspend {
                onUpload(FieldEvent(editor.field, page))
            }
        } else null


        AnimatedVisibility(
            visible = view.value == UIView.large,
            modifier = Modifier.testTag("${editor.field.id}-large"),
            enter = slideIn(initialOffset = remember { { _: IntSize -> IntOffset.Zero } })
        ) {
            JoyTableFieldLarge(
                view = view,
                editor = editor,
                mode = mode,
                uploadHandler = uploadHandler
            )
        }
    }
}
