package telriren.table

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import telriren.Mode
import telriren.editors.TableFieldEditor

/**
 * Surface used for large table mode.
 * Covers most of the screen and hosts the full table body.
 */
@Composable
fun LargeTableSurface(
    editor: TableFieldEditor,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?,
    view: MutableState<UIView>
) {
    // Takes 95% of the available width and height, leaving a margin around the large table.
    Surface(
        modifier = Modifier.fillMaxSize(0.95f)
    ) {
        // The shared view state is passed down so the body can switch back to the small view.
        LargeTableBody(
            editor = editor,
            mode = mode,
            uploadHandler = uploadHandler,
            view = view
        )
    }
}
