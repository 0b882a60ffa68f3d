/*
 * Draws one field's editor in the space of the field list, with a Close action that calls the
 * caller's onClose. Tables and collections share one tabular body that forwards each stored row
 * edit as a change event; signature, image and chart bodies report through onEmit. The filter
 * dialog lets the user pick one of a table's columns and filter or sort by it, and is shown by the
 * caller through its flags.
 */
package telriren.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.rememberLive
import telriren.DecoratorConfig
import telriren.Mode
import telriren.Signal
import telriren.chart.JoyChartBody
import telriren.editors.TableFieldEditor
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.emit
import telriren.fields.chart.Line
import telriren.image.JoyImageBody
import telriren.signature.SignatureCapture
import telriren.table.ColumnState
import telriren.table.FilterRow
import telriren.table.FullTabularView
import telriren.table.LocalTableOptions

/**
 * The table in place of the field list: Filters opens the filter dialog, and the table's close
 * closes it. The row-form, error-navigation and decorator values are kept by the form for this
 * editor; this view leaves them as they are.
 */
@Composable
fun FormInlineTableContent(
    state: FormContext,
    editor: TableEditor,
    modifier: Modifier,
    scrollState: LazyListState,
    rowFormSubmission: Submission,
    onRowFormSubmissionChange: (Submission) -> Unit,
    openedViaErrorNavigation: Boolean,
    onOpenedViaErrorNavigationChange: (Boolean) -> Unit,
    columnIdToOpen: String?,
    onColumnIdToOpenChange: (String?) -> Unit,
    rowFormFocus: Boolean,
    onRowFormFocusChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    onOpenFilters: () -> Unit,
    decoratorConfig: DecoratorConfig,
) = InlineTabular(state, editor, modifier, scrollState, onClose, onOpenFilters)

/** The collection in place of the field list, shown as a table is; see [FormInlineTableContent]. */
@Composable
fun FormInlineCollectionContent(
    state: FormContext,
    editor: CollectionEditor,
    modifier: Modifier,
    scrollState: LazyListState,
    rowFormSubmission: Submission,
    onRowFormSubmissionChange: (Submission) -> Unit,
    openedViaErrorNavigation: Boolean,
    onOpenedViaErrorNavigationChange: (Boolean) -> Unit,
    columnIdToOpen: String?,
    onColumnIdToOpenChange: (String?) -> Unit,
    rowFormFocus: Boolean,
    onRowFormFocusChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    onOpenFilters: () -> Unit,
    decoratorConfig: DecoratorConfig,
) = InlineTabular(state, editor, modifier, scrollState, onClose, onOpenFilters)

/**
 * Shared body of the table and collection views; the extra values those take aren't passed here.
 */
@Composable
private fun InlineTabular(
    state: FormContext,
    editor: TableFieldEditor,
    modifier: Modifier,
    scrollState: LazyListState,
    onClose: () -> Unit,
    onOpenFilters: () -> Unit,
) {
    // Each edit that the table stores is the field's change, sent with the form's callbacks.
    val context by rememberUpdatedState(state)
    // Keyed by the editor, so a new editor restarts collection; rememberUpdatedState lets the
    // running collector use the latest context without restarting.
    LaunchedEffect(editor) {
        // changes keeps no replay, so an edit stored while nothing collects is never sent;
        // collection ends only when this effect leaves the composition.
        editor.changes.collect {
            // Each change carries the full list of rows after the edit, not only the changed row.
            with(context) { editor.emit(page, documentId, joyDocId, fileId, fieldPositionMap, "", mode, onFieldChange, onFocus, onBlur, Signal.Change(it)) }
        }
    }
    // Table views under this read the context's row-number, unsupported-column and single-click
    // settings from this local.
    CompositionLocalProvider(LocalTableOptions provides state.tableOptions) {
        Column(modifier.testTag("inline-${editor.id}")) {
            Row(Modifier.fillMaxWidth(), Arrangement.End) {
                // Only asks the caller to open filters; the dialog appears once the caller sets
                // the matching flag of FormFilterDialogs.
                TextButton(onClick = onOpenFilters, modifier = Modifier.testTag("inline-filters")) { Text("Filters") }
            }
            // Upload is null when the form has no onUpload.
            FullTabularView(editor, state.mode, onClose, state.upload(editor), scrollState)
        }
    }
}

@Composable
fun FormInlineSignatureContent(
    editor: SignatureEditor,
    modifier: Modifier,
    maxAllowedSizeMB: Int?,
    onClose: () -> Unit,
    onEmit: (Signal<String>) -> Unit,
) {
    // Reading the editor's state here redraws the capture with the current url after each edit.
    val url = rememberLive(editor.state).text
    Column(modifier.testTag("inline-${editor.id}")) {
        // Drawn in place rather than in a dialog; both capturing and canceling close the view, and
        // whatever onCaptured passes is ignored.
        SignatureCapture(
            editor = editor,
            maxAllowedSizeMB = maxAllowedSizeMB,
            url = url,
            useDialog = false,
            onSignal = onEmit,
            onCaptured = { onClose() },
            onCanceled = onClose,
        )
    }
}

@Composable
fun FormInlineImageContent(
    state: FormContext,
    editor: ImageEditor,
    modifier: Modifier,
    onClose: () -> Unit,
    onEmit: (Signal<List<String>>) -> Unit,
) {
    Column(modifier.testTag("inline-${editor.id}"), Arrangement.spacedBy(8.dp)) {
        InlineHeader(editor.title, onClose)
        // The picker is disabled when the field is or the form is read-only; upload is null
        // without onUpload.
        JoyImageBody(editor, editor.disabled || state.mode == Mode.readonly, state.maxAllowedSizeMB, state.upload(editor), onEmit)
    }
}

@Composable
fun FormInlineChartContent(
    editor: ChartEditor,
    modifier: Modifier,
    isDisabled: Boolean,
    onClose: () -> Unit,
    onEmit: (Signal<List<Line>>) -> Unit,
) {
    Column(modifier.testTag("inline-${editor.id}"), Arrangement.spacedBy(8.dp)) {
        InlineHeader(editor.title, onClose)
        // Unlike the image view, the disabled flag comes straight from the caller.
        JoyChartBody(editor, isDisabled, onEmit)
    }
}

@Composable
private fun InlineHeader(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title takes all width the Close button leaves, so Close stays at the right end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = onClose, modifier = Modifier.testTag("inline-close")) { Text("Close") }
    }
}

/** The filter dialog of the open table or collection: pick a column, then filter and sort by it. */
@Composable
fun FormFilterDialogs(
    state: FormContext,
    tableEditor: TableEditor?,
    showFilters: Boolean,
    onDismissTableFilters: () -> Unit,
    collectionEditor: CollectionEditor?,
    showCollectionFilters: Boolean,
    onDismissCollectionFilters: () -> Unit,
) {
    // Each dialog shows only with its editor present and its flag set; both can be open at once.
    if (tableEditor != null && showFilters) FilterDialog(state, tableEditor, onDismissTableFilters)
    if (collectionEditor != null && showCollectionFilters) FilterDialog(state, collectionEditor, onDismissCollectionFilters)
}

@Composable
private fun FilterDialog(state: FormContext, editor: TableFieldEditor, onDismiss: () -> Unit) {
    val columns = editor.columns
    val columnState = rememberLive(columns.state)
    // No chip is selected until the column state is a selected column.
    val selected = (columnState as? ColumnState.SelectedColumn)?.column
    // Done and an outside dismiss both just call onDismiss; there is no separate cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Filters") },
        text = {
            Column {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Hidden columns are never offered; a column of a type outside text, dropdown
                    // and image shows only with showUnsupportedColumns.
                    editor.field.columns.filter { !it.hidden && (it.isSupported || state.showUnsupportedColumns) }.forEach { column ->
                        FilterChip(
                            selected = column.id == selected?.id,
                            onClick = { columns.select(column) },
                            label = { Text(column.title) },
                            modifier = Modifier.testTag("filter-column-${column.id}"),
                        )
                    }
                }
                // FilterRow works on the column state; its filter and sort calls go to this
                // editor's Columns.
                FilterRow(columnState, columns::filter, columns::filter, columns::sort)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}
