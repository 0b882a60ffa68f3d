/*
 * Provides the table field's views: a preview of its first rows, the large table in a full-window
 * dialog, a full table with selectable columns and rows, per-cell editors and a row form. Each
 * view reads the editor's rows, columns or row cells as live state. Edits through a RowEditor,
 * Rows.select or Columns.select therefore redraw whatever shows them. Hidden columns are never
 * shown, and unsupported columns appear only when LocalTableOptions allows them.
 */
package telriren.table

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.rememberLive
import kotlinx.coroutines.launch
import telriren.JoyTitle
import telriren.Mode
import telriren.RawDropField
import telriren.RawTextField
import telriren.editors.TableFieldEditor
import telriren.fields.Field
import telriren.fields.table.Column
import telriren.fields.table.DropdownColumn

@Composable
fun rememberTelrirenTextMeasurer(): TextMeasurer = rememberTextMeasurer()

/**
 * Converts a pixel count to dp at this density: 96 px at density 2 is 48.dp.
 */
internal fun Density.toDp(px: Int): Dp = px.toDp()

/**
 * Used for the row number column and also for the header spacers that sit over each row's box and
 * edit button.
 */
private val NumberWidth = 48.dp

/** What a cell shows where it isn't edited: an option's label, an image count, or the text. */
private fun cellText(column: Column, value: Any?): String = when {
    // Shows the label of the option whose value equals the cell. If no option matches, the raw
    // value is shown as text, or "" for null.
    column is DropdownColumn -> column.options.firstOrNull { it.value == value }?.label ?: value?.toString().orEmpty()
    // Image cells hold lists: a list of 3 urls shows "3 images", and a value that is not a list
    // shows "0 images".
    column.type == Field.Type.image -> "${(value as? List<*>)?.size ?: 0} images"
    else -> value?.toString().orEmpty()
}

/**
 * Hidden columns are always dropped, and unsupported columns are kept only under
 * showUnsupportedColumns.
 */
private fun List<Column>.shown(options: TableOptions) = filter { !it.hidden && (it.isSupported || options.showUnsupportedColumns) }

/** The table's title, row count and first [previewRows] rows; View opens the large table. */
@Composable
fun Preview(editor: TableFieldEditor, previewRows: Int, rowCount: Int, onClick: () -> Unit) {
    // The preview takes rows in their stored order, without the selected column's filter or sort.
    // rowCount comes from the caller and is not counted from these rows.
    val rows = rememberLive(editor.rows.state).current.take(previewRows)
    val columns = editor.field.columns.shown(LocalTableOptions.current)
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
            .padding(8.dp)
            .testTag("${editor.id}-preview")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            JoyTitle(editor.field, Modifier.weight(1f))
            Text("$rowCount rows")
            TextButton(onClick = onClick, modifier = Modifier.testTag("${editor.id}-view")) { Text("View") }
        }
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            // Headers and cells use the same preview width per column type, so the columns line
            // up.
            Row { columns.forEach { Text(it.title, Modifier.width(colWidth(it.type, true)), fontWeight = FontWeight.Bold) } }
            rows.forEach { row ->
                val cells = rememberLive(row.cells)
                // Each row subscribes to its own cells, so editing one row redraws only that row.
                Row { columns.forEach { Text(cellText(it, cells[it.id]), Modifier.width(colWidth(it.type, true)), maxLines = 1) } }
            }
        }
    }
}

/** The large table, over the form; dismissing it returns to the preview. */
@Composable
fun JoyTableFieldLarge(
    view: MutableState<UIView>,
    editor: TableFieldEditor,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?,
) {
    // Dismissing the dialog goes back to the small view. Turning off the platform default width
    // lets the table be wider than a normal dialog.
    Dialog(
        onDismissRequest = { view.value = UIView.small },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        LargeTableSurface(editor = editor, mode = mode, uploadHandler = uploadHandler, view = view)
    }
}

@Composable
fun LargeTableBody(
    editor: TableFieldEditor,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?,
    view: MutableState<UIView>,
) {
    // Closing the full view sets the same small view as dismissing the dialog.
    FullTabularView(editor, mode, onClose = { view.value = UIView.small }, uploadHandler = uploadHandler)
}

/**
 * The column headers (a click selects the column) over the rows, filtered and sorted by the selected
 * column. A row's box selects it; a click selects it too, or opens its row form under
 * singleClickRowEdit; a double click, or its edit button, opens its row form. Cells edit by their
 * column's type.
 */
@Composable
fun FullTableBody(
    editor: TableFieldEditor,
    state: LazyListState,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?,
) {
    val options = LocalTableOptions.current
    val rowsState = rememberLive(editor.rows.state)
    val columnState = rememberLive(editor.columns.state)
    // Read-only stops row selection and cell edits, but the edit button and a double click still
    // open the row form.
    val readOnly = editor.field.disabled || mode == Mode.readonly
    val selectedColumn = (columnState as? ColumnState.SelectedColumn)?.column
    // The rule here matches the shown filter used elsewhere, but it works from each size's
    // isVisible flag.
    val sizes = columnState.sizes.filter { it.isVisible && (it.column.isSupported || options.showUnsupportedColumns) }
    val highlight = MaterialTheme.colorScheme.secondaryContainer
    // One horizontal scroll wraps both the header and the list, so they scroll sideways together.
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Room for each row's box and edit button
            Spacer(Modifier.width(NumberWidth))
            if (options.showRowNumbers) Text("#", Modifier.width(NumberWidth))
            Spacer(Modifier.width(NumberWidth))
            // Clicking a header selects its column. Clicking the selected header deselects it.
            // Either way the filter text, option and sorting start empty again.
            sizes.forEach { size ->
                Text(
                    size.column.title,
                    Modifier.width(size.width)
                        .background(if (size.column.id == selectedColumn?.id) highlight else Color.Transparent)
                        .clickable { editor.columns.select(size.column) }
                        .padding(8.dp)
                        .testTag("${editor.id}-column-${size.column.id}"),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The list is capped at 400dp, and further rows scroll inside it using the caller's state.
        LazyColumn(Modifier.heightIn(max = 400.dp), state = state) {
            // The filter and sort run again on every recomposition. index is the position in the
            // shown list, so numbers and test tags follow the displayed order: after a descending
            // sort, the first stored row may show as 3. The lazy key by id keeps items with their
            // rows when they move.
            itemsIndexed(columnState.apply(rowsState.current), key = { _, row -> row.id }) { index, row -> key(row) {
                val cells = rememberLive(row.cells)
                // Keyed on the row's editor: a submitted row form gives a new one, whose cells show afresh.
                val selected = row.id in rowsState.selectedIds
                Row(
                    Modifier
                        .background(if (selected) highlight else Color.Transparent)
                        .combinedClickable(
                            onClick = {
                                if (options.singleClickRowEdit) editor.showRowForm(row.id)
                                else if (!readOnly) editor.rows.select(row.id)
                            },
                            onDoubleClick = { editor.showRowForm(row.id) },
                        )
                        .testTag("${editor.id}-row-$index"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The box toggles the row's selection, the same as a click on the row.
                    Checkbox(selected, { editor.rows.select(row.id) }, enabled = !readOnly)
                    if (options.showRowNumbers) Text("${index + 1}", Modifier.width(NumberWidth))
                    IconButton(onClick = { editor.showRowForm(row.id) }, modifier = Modifier.testTag("${editor.id}-edit-$index")) {
                        Icon(Icons.Filled.Edit, contentDescription = "Edit row")
                    }
                    sizes.forEach { size ->
                        CellEditor(size.column, cells[size.column.id], readOnly, uploadHandler, Modifier.width(size.width)) {
                            // A cell edit goes straight into the row's editor, which calls its
                            // onChange, so the table needs no submit step.
                            row.value(size.column.id, it)
                        }
                    }
                }
            } }
        }
    }
}

/** Edits one cell as its column's type says; read-only, or of another type, it shows the value. */
@Composable
private fun CellEditor(
    column: Column,
    value: Any?,
    readOnly: Boolean,
    uploadHandler: (suspend () -> List<String>)?,
    modifier: Modifier,
    onValue: (Any?) -> Unit,
) {
    // The scope belongs to this cell, so an upload is cancelled if the cell leaves composition,
    // for example by scrolling out of the lazy list.
    val scope = rememberCoroutineScope()
    // The read-only and unsupported case comes first, so those cells never edit even for dropdown
    // or image columns. Every other type falls back to a text field, which stores plain strings.
    when {
        readOnly || !column.isSupported -> Text(cellText(column, value), modifier.padding(8.dp))
        column is DropdownColumn -> RawDropField(
            options = column.options,
            selected = column.options.filter { it.value == value },
            multiselect = false,
            readOnly = false,
            enabled = true,
            modifier = modifier,
            onSelect = { onValue(it.value) },
            onClear = { onValue(null) },
        )
        column.type == Field.Type.image -> Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            // Items in the existing list that are not strings are dropped.
            val urls = (value as? List<*>)?.filterIsInstance<String>().orEmpty()
            Text(cellText(column, value), Modifier.padding(start = 8.dp))
            // Uploaded urls are appended after the existing ones, so [a] plus [b, c] gives [a, b,
            // c].
            if (uploadHandler != null) TextButton(onClick = { scope.launch { onValue(urls + uploadHandler()) } }) { Text("Upload") }
        }
        else -> RawTextField(text = value?.toString().orEmpty(), modifier = modifier, onValueChange = onValue)
    }
}

/** Edits one row's cells; Submit stores them, Cancel leaves the row as it was. */
@Composable
fun RowForm(
    title: String,
    form: RowEditor?,
    columns: List<Column>,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?,
    submit: () -> Unit,
    closeView: () -> Unit,
) {
    // Read-only here depends only on the mode, not on the field's disabled flag.
    val readOnly = mode == Mode.readonly
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        // With no row editor, only the title and the buttons are drawn.
        form?.let { row ->
            val cells = rememberLive(row.cells)
            columns.shown(LocalTableOptions.current).forEach { column ->
                Text(column.title, style = MaterialTheme.typography.labelLarge)
                CellEditor(column, cells[column.id], readOnly, uploadHandler, Modifier.fillMaxWidth().testTag("row-form-${column.id}")) {
                    // Edits land in this row editor at once; what submit and closeView then do
                    // with it is up to the caller.
                    row.value(column.id, it)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.End) {
            TextButton(onClick = closeView) { Text("Cancel") }
            // In read-only mode only Cancel is offered.
            if (!readOnly) Button(onClick = submit, modifier = Modifier.testTag("row-form-submit")) { Text("Submit") }
        }
    }
}
