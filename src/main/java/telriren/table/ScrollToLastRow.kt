package telriren.table

import androidx.compose.foundation.lazy.LazyListState
import telriren.editors.TableFieldEditor
import kotlinx.coroutines.delay

/**
 * Scrolls the list to the item at the current row count, after a short delay.
 */
suspend fun scrollToLastRow(listState: LazyListState, editor: TableFieldEditor) {
    delay(100)

    // The index equals the row count, one past the last row index, so it targets whatever item
    // follows the rows.
    val lastIndex = editor.rows.state.value.current.size
    listState.scrollToItem(lastIndex)
}
