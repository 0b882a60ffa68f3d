package telriren.table

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import cinematic.Live
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.fields.table.Column
import telriren.fields.table.Row
import telriren.utils.Option
import telriren.utils.Option2
import java.util.UUID

enum class UIView { small, large }

enum class SortingOption { Ascending, Descending }

/** The form options that the table views follow. */
data class TableOptions(
    val showRowNumbers: Boolean = true,
    val showUnsupportedColumns: Boolean = true,
    val singleClickRowEdit: Boolean = false,
)

/**
 * Static local: providing different options recomposes everything under the provider, not only the
 * code that reads them.
 */
val LocalTableOptions = staticCompositionLocalOf { TableOptions() }

/** Edits one row's cells; [onChange] hears of each edit. */
class RowEditor(row: Row, private val onChange: () -> Unit = {}) {
    val id: String = row.id
    private val live = MutableStateFlow(row.cells)
    val cells: Live<Map<String, Any?>> = live

    fun value(columnId: String, value: Any?) {
        // Setting a cell to its current value gives an equal map, which the flow does not emit.
        // onChange still runs.
        live.value = live.value + (columnId to value)
        onChange()
    }

    fun toRow() = Row(id, live.value)
}

sealed interface Selection {
    data object None : Selection
    data class Rows(val ids: Set<String>) : Selection
}

data class RowsState(val current: List<RowEditor>, val selected: Selection) {
    val selectedIds: Set<String> get() = (selected as? Selection.Rows)?.ids.orEmpty()
}

/** A table's rows in order, and which of them are selected; [onChange] hears of each change. */
class Rows(rows: List<Row>, private val onChange: () -> Unit) {
    /**
     * Every row editor shares [onChange], so a cell edit reports as a change of the table.
     */
    private val live = MutableStateFlow(RowsState(rows.map(::editorOf), Selection.None))
    val state: Live<RowsState> = live

    /**
     * The new row gets a random id and nothing else. Appending clears the selection.
     */
    fun append(): RowEditor = editorOf(Row(newRowId())).also { set(live.value.current + it, Selection.None) }

    /** Selects the row, or deselects it when it is selected. */
    fun select(id: String) {
        // Toggles the id. Deselecting the last id gives None, never an empty Rows. Selection
        // changes do not call onChange.
        val ids = live.value.selectedIds.let { if (id in it) it - id else it + id }
        live.value = live.value.copy(selected = if (ids.isEmpty()) Selection.None else Selection.Rows(ids))
    }

    /** Puts a copy of each selected row after it. */
    fun duplicate() {
        // Each copy follows its source, with a new id and the source's current cells. The
        // selection is cleared.
        val ids = live.value.selectedIds
        set(live.value.current.flatMap { row ->
            if (row.id in ids) listOf(row, editorOf(Row(newRowId(), row.cells.value))) else listOf(row)
        }, Selection.None)
    }

    /** Deletes the selected rows. */
    fun delete() {
        // The selection is cleared. With nothing selected, no row goes, but onChange still runs.
        val ids = live.value.selectedIds
        set(live.value.current.filter { it.id !in ids }, Selection.None)
    }

    /**
     * Stores [row] over the row with its id, in a new editor so that views show the stored cells,
     * or appends it when there is none.
     */
    internal fun put(row: Row) {
        // On a match, [row]'s cells are merged over the stored ones, so cells absent from [row]
        // keep their values. The selection is kept in both cases.
        val current = live.value.current
        if (current.none { it.id == row.id }) set(current + editorOf(row), live.value.selected)
        else set(current.map { if (it.id == row.id) editorOf(Row(row.id, it.cells.value + row.cells)) else it }, live.value.selected)
    }

    fun toRows(): List<Row> = live.value.current.map { it.toRow() }

    /**
     * Every change to the row list passes through here and calls onChange.
     */
    private fun set(rows: List<RowEditor>, selected: Selection) {
        live.value = RowsState(rows, selected)
        onChange()
    }

    private fun editorOf(row: Row) = RowEditor(row, onChange)

    companion object {
        fun newRowId() = UUID.randomUUID().toString()
    }
}

data class ColumnSize(val column: Column, val width: Dp, val isVisible: Boolean)

/** The selected column, if any, with the filter and sorting it applies to the rows. */
sealed class ColumnState(val sizes: List<ColumnSize>) {
    open fun apply(rows: List<RowEditor>): List<RowEditor> = rows

    class NoneSelected(sizes: List<ColumnSize>) : ColumnState(sizes)

    class SelectedColumn(
        sizes: List<ColumnSize>,
        val column: Column,
        val text: String = "",
        val option: Option? = null,
        val sorting: SortingOption? = null,
    ) : ColumnState(sizes) {
        /** Keeps the rows whose cell contains the text (any case) and equals the option, then sorts. */
        override fun apply(rows: List<RowEditor>): List<RowEditor> {
            // A missing or null cell reads as empty text. Sorting compares text, so "10" comes
            // before "9".
            val cell = { row: RowEditor -> row.cells.value[column.id]?.toString().orEmpty() }
            val kept = rows.filter {
                // The option must equal the cell's text exactly, case included.
                cell(it).contains(text, ignoreCase = true) && (option == null || cell(it) == option.value)
            }
            return when (sorting) {
                SortingOption.Ascending -> kept.sortedBy(cell)
                SortingOption.Descending -> kept.sortedByDescending(cell)
                null -> kept
            }
        }
    }
}

/** A table's columns: one may be selected, to filter and sort the rows by. */
class Columns(columns: List<Column>) {
    /**
     * Widths and visibility are set once here, and every column state shares this list.
     */
    private val sizes = columns.map { ColumnSize(it, colWidth(it.type, preview = false), !it.hidden) }
    private val live = MutableStateFlow<ColumnState>(ColumnState.NoneSelected(sizes))
    val state: Live<ColumnState> = live

    /** Selects the column, or deselects it when it is selected; either way its filters start empty. */
    fun select(column: Column) {
        val selected = (live.value as? ColumnState.SelectedColumn)?.column
        // Selecting a different column drops the previous column's text, option and sorting.
        live.value = if (selected?.id == column.id) ColumnState.NoneSelected(sizes) else ColumnState.SelectedColumn(sizes, column)
    }

    /**
     * Filtering and sorting do nothing while no column is selected.
     */
    fun filter(text: String) = update { it.copy(text = text) }

    fun filter(option: Option2?) = update { it.copy(option = option) }

    fun sort(option: SortingOption?) = update { it.copy(sorting = option) }

    fun reset() {
        live.value = ColumnState.NoneSelected(sizes)
    }

    private fun update(change: (ColumnState.SelectedColumn) -> ColumnState.SelectedColumn) {
        (live.value as? ColumnState.SelectedColumn)?.let { live.value = change(it) }
    }

    private fun ColumnState.SelectedColumn.copy(
        text: String = this.text,
        option: Option? = this.option,
        sorting: SortingOption? = this.sorting,
    ) = ColumnState.SelectedColumn(sizes, column, text, option, sorting)
}
