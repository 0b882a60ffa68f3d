package telriren.editors

import cinematic.Live
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.editors.components.ComponentEditor
import telriren.editors.components.ComponentState
import telriren.fields.Field
import telriren.fields.table.Row
import telriren.table.Columns
import telriren.table.RowEditor
import telriren.table.Rows
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

/** [form] is the row that the row form edits, while it is open. */
data class TableState(
    val form: RowEditor?,
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/** The table engine: a field's columns and rows, and the form that edits one row. */
open class TableFieldEditor(field: Field) : ComponentEditor(field) {
    /**
     * The field as edited so far, not the one the constructor got.
     */
    val field: Field get() = component

    val columns = Columns(field.columns)

    /**
     * A value that isn't a list starts an empty table, and elements that aren't Rows are dropped;
     * the callback writes the rows back through store.
     */
    val rows = Rows((field.value as? List<*>)?.filterIsInstance<Row>().orEmpty()) { store() }

    /**
     * Built from the field as given, before any edit.
     */
    private val live = MutableStateFlow(TableState(null, visibility(), validity(field.value)))
    override val state: Live<TableState> get() = live

    /** The rows after each stored edit, for the view that reports it as a change. */
    internal val changes = MutableSharedFlow<List<Row>>(extraBufferCapacity = 64)

    /**
     * Opens the row form on the row [rowId], else on the first selected row, or on a new row when
     * none is selected.
     */
    fun showRowForm(rowId: String? = null) {
        val state = rows.state.value
        // A given rowId ignores the selection; an id that matches no row opens a new row rather
        // than failing.
        val row = state.current.firstOrNull { if (rowId != null) it.id == rowId else it.id in state.selectedIds }
        // A new row gets a fresh id, so submitting it appends instead of replacing.
        live.value = live.value.copy(form = RowEditor(row?.toRow() ?: Row(Rows.newRowId())))
    }

    fun hideRowForm() {
        live.value = live.value.copy(form = null)
    }

    /** Stores the row form's cells in its row (a new row is appended) and closes the form. */
    fun submit() {
        // With no form open, submitting does nothing.
        val form = live.value.form ?: return
        rows.put(form.toRow())
        hideRowForm()
    }

    protected fun revalidate() {
        live.value = live.value.copy(validity = validity(component.value))
    }

    /**
     * The field must be replaced before revalidate, which reads component.value; the emit comes
     * last so listeners see the stored rows.
     */
    private fun store() {
        val stored = rows.toRows()
        component = component.copy(value = stored)
        revalidate()
        // tryEmit never suspends: with no collector the rows are dropped, and with 64 buffered and
        // unread it fails.
        changes.tryEmit(stored)
    }
}
