/*
 * Waits 100 ms, then scrolls the list to the index equal to the editor's current row count.
 */
package telriren.table

import androidx.compose.foundation.lazy.LazyListState
import telriren.editors.TableFieldEditor
import kotlinx.coroutines.delay

suspend fun fullGroupViewScrollToEnd(
    body: LazyListState,
    editor: TableFieldEditor
) {
    delay(100)
    val rowCount = editor.rows.state.value.current.size
    body.scrollToItem(rowCount)
}
