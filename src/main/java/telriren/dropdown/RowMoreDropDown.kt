/*
 * Builds the row "more" menu from the permission flags and selected row count, passes it to
 * MoreDropDown, and sends each click to its callback by matching the option value. Value and label
 * hold the same text, so the click branches must match the built strings.
 */
package telriren.dropdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.utils.Option

@Composable
fun RowMoreDropDown(
    modifier: Modifier = Modifier,
    selectedCount: Int,
    allowEdit: Boolean,
    allowMoveUp: Boolean,
    allowMoveDown: Boolean,
    allowInsertBelow: Boolean,
    allowDelete: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onInsertBelow: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit
) {
    // With selectedCount 3 this gives "3 Rows", and 0 gives "0 Rows".
    val trail = if (selectedCount == 1) "1 Row" else "$selectedCount Rows"
    // The option list is rebuilt only when the count or a flag changes.
    remember(
        selectedCount,
        allowEdit,
        allowMoveUp,
        allowMoveDown,
        allowInsertBelow,
        allowDelete
    ) {
        buildList {
            val edit = "Edit $trail".takeIf { allowEdit }
            val delete = "Delete $trail".takeIf { allowDelete }
            // Insert and both moves are offered only for exactly one selected row, even if their
            // flag is true.
            val insertBelow = "Insert Below".takeIf { allowInsertBelow && selectedCount == 1 }
            val moveUp = "Move Up".takeIf { allowMoveUp && selectedCount == 1 }
            val moveDown = "Move Down".takeIf { allowMoveDown && selectedCount == 1 }
            // The menu order is set by these adds: edit, move up, move down, insert below, delete.
            edit?.let { add(it) }
            moveUp?.let { add(it) }
            moveDown?.let { add(it) }
            insertBelow?.let { add(it) }
            delete?.let { add(it) }
        }.map { Option(value = it, label = it) }
    }.also { options ->
        MoreDropDown(
            options = options,
            modifier = modifier.testTag("more"),
            onClick = { option ->
                when (option.value) {
                    "Edit $trail" -> onEdit()
                    "Delete $trail" -> onDelete()
                    "Insert Below" -> onInsertBelow()
                    "Move Up" -> onMoveUp()
                    "Move Down" -> onMoveDown()
                }
            }
        )
    }
}
