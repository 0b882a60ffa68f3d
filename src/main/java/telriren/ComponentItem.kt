/*
 * Renders one field of a page's list by its editor's kind and routes what happens in it back
 * through the editor. Each widget reports through onSignal, which hands the signal to editor.emit
 * along with the page, document, file and position context. Uploads and deletes instead get a
 * ComponentEvent that fileEvent builds when they happen. Non-text fields are wrapped in
 * FieldFrame, which adds the label, tip, decorators and focus handling. Table and collection
 * fields share the table lambda, which shows either a compact preview with an opener or the full
 * table.
 */
package telriren

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.rememberLive
import telriren.barcode.JoyBarcodeComponent
import telriren.chart.ChartCanvas
import telriren.chart.JoyChartBody
import telriren.editors.TableFieldEditor
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.BarcodeEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.image.Image
import telriren.image.JoyImageBody
import telriren.signature.SignatureCapture
import telriren.table.JoyTableField
import telriren.table.LocalTableOptions
import telriren.table.Preview
import telriren.table.TableOptions
import telriren.text.JoyTextComponent
import telriren.tooling.JoyComponent
import telriren.tooling.JoyFieldLabel
import telriren.tooling.JoyTip
import telriren.tools.visibility.Visibility

/** The event of an upload for [editor]'s field; a field that holds no files is seen through an image editor. */
internal fun fileEvent(
    editor: ComponentEditor,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
) = ComponentEvent.FieldEvent(
    componentEditor = editor as? AbstractFileEditor ?: ImageEditor(editor.component),
    page = page,
    documentId = documentId,
    documentIdentifier = documentIdentifier,
    fileId = fileId,
    fieldPositionId = fieldPositionId,
)

/**
 * One field of the list, by its editor's kind. A field of an unknown kind, or a collection without a
 * licence that claims collectionField, shows only with [showUnsupportedFields]. Given its
 * onOpenInline* callback, a table, collection, signature, image or chart field opens through it.
 */
@Composable
internal fun componentItem(
    editor: ComponentEditor,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
    fieldPositionId: String,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    origin: Origin,
    decoratorConfig: DecoratorConfig,
    hideLegalVerbiage: Boolean,
    maxAllowedSizeMB: Int?,
    onOpenInlineSignature: ((SignatureEditor) -> Unit)?,
    onUpload: (suspend (ComponentEvent<AbstractFileEditor>) -> List<String>)?,
    onDelete: ((ComponentEvent<AbstractFileEditor>) -> Unit)?,
    onOpenInlineImage: ((ImageEditor) -> Unit)?,
    onCapture: (suspend (ComponentEvent<AbstractCompStringEditor>) -> String)?,
    showTables: Boolean,
    preview: Int,
    showUnsupportedColumns: Boolean,
    showRowNumbers: Boolean,
    license: License,
    singleClickRowEdit: Boolean,
    onOpenInline: ((TableEditor) -> Unit)?,
    onOpenInlineCollection: ((CollectionEditor) -> Unit)?,
    onOpenInlineChart: ((ChartEditor) -> Unit)?,
    showUnsupportedFields: Boolean,
) {
    // Takes the position id from the map entry keyed by this editor's id and falls back to
    // fieldPositionId. Upload, delete and barcode events carry this value.
    val positionId = fieldPositionMap[editor.id]?.id ?: fieldPositionId
    // Every widget below reports through this one callback, so Change, Focus and Blur from any
    // kind of field reach onFieldChange, onFocus and onBlur by way of editor.emit.
    val onSignal: (Signal<Any>) -> Unit = { signal ->
        editor.emit(page, documentId, documentIdentifier, fileId, fieldPositionMap, fieldPositionId, mode, onFieldChange, onFocus, onBlur, signal)
    }
    val onDecoratorClick = editor.decoratorClick(onFocus, page, documentId, documentIdentifier, fileId, fieldPositionMap)
    // Either a disabled editor or a read-only form hides the Sign button and puts the image and
    // chart bodies in read-only state.
    val readOnly = editor.disabled || mode == Mode.readonly
    // The event is built only when the upload runs, so it carries that call's context. With no
    // onUpload, the body gets null for upload.
    val upload: (suspend () -> List<String>)? = onUpload?.let { upload ->
        suspend { upload(fileEvent(editor, page, documentId, documentIdentifier, fileId, positionId)) }
    }
    val frame: @Composable (@Composable () -> Unit) -> Unit = { content ->
        FieldFrame(editor, decoratorConfig, onDecoratorClick, content)
    }
    // With an opener, the field shows Preview, given [preview] and the current row count, plus the
    // opener; without one, the whole table is shown. A cell's upload builds its event from the
    // table editor and the page the cell reports, through fileEvent, which wraps a non-file editor
    // in an ImageEditor.
    val table: @Composable (TableFieldEditor, (() -> Unit)?) -> Unit = { tableEditor, open ->
        // Each edit that the table stores is the field's change.
        val currentSignal by rememberUpdatedState(onSignal)
        LaunchedEffect(tableEditor) { tableEditor.changes.collect { currentSignal(Signal.Change(it)) } }
        CompositionLocalProvider(LocalTableOptions provides TableOptions(showRowNumbers, showUnsupportedColumns, singleClickRowEdit)) {
            // Reading the live rows here recomposes the preview whenever a row is added or
            // removed, so the count it shows stays current.
            if (open != null) Preview(tableEditor, preview, rememberLive(tableEditor.rows.state).current.size, open)
            else JoyTableField(tableEditor, page, preview, mode, onUpload?.let { upload ->
                { event: FieldEvent -> upload(fileEvent(tableEditor, event.page, documentId, documentIdentifier, fileId, positionId)) }
            })
        }
    }
    when {
        // The branches are tried top to bottom and the first match wins, so a branch for a more
        // specific editor type has to stay above one for a broader type it extends.
        editor is SignatureEditor -> frame {
            val url = rememberLive(editor.state).text
            var capturing by remember { mutableStateOf(false) }
            if (url.isNotEmpty()) Image(url, url.take(20), Modifier.height(120.dp), maxAllowedSizeMB) else Text("No signature")
            // onOpenInlineSignature?.invoke yields Unit when the callback exists and null when it
            // doesn't. The elvis therefore opens the local capture dialog only when no inline
            // opener is given.
            if (!readOnly) TextButton(
                onClick = { onOpenInlineSignature?.invoke(editor) ?: run { capturing = true } },
                modifier = Modifier.testTag("${editor.id}-sign"),
            ) { Text("Sign") }
            // Both a finished and a canceled capture clear the flag, which closes the dialog. The
            // current url is passed in as the starting signature.
            if (capturing) SignatureCapture(
                editor, hideLegalVerbiage, maxAllowedSizeMB, url, origin, useDialog = true, onSignal = onSignal,
                onCaptured = { capturing = false }, onCanceled = { capturing = false },
            )
        }
        // Only the barcode branch receives onCapture, and it is limited to one line, while the
        // plain text branch below allows up to five lines.
        editor is BarcodeEditor -> JoyBarcodeComponent(
            editor, borders = true, page = page, documentId = documentId, documentIdentifier = documentIdentifier,
            fileId = fileId, fieldPositionId = positionId, origin = origin, maxLines = 1, mode = mode, minLines = 1,
            onCapture = onCapture, onSignal = onSignal, onDecoratorClick = onDecoratorClick, decoratorConfig = decoratorConfig,
        )
        editor is AbstractCompStringEditor -> JoyTextComponent(
            editor, borders = true, maxLines = 5, origin = origin, minLines = 1, mode = mode, onSignal = onSignal,
            decoratorConfig = decoratorConfig, onDecoratorClick = onDecoratorClick,
        )
        // Only an image editor with an inline opener shows just an Open button. Any other file
        // editor shows the full body, whose delete callback is null when no onDelete is given.
        editor is AbstractFileEditor -> frame {
            if (editor is ImageEditor && onOpenInlineImage != null) {
                TextButton(onClick = { onOpenInlineImage(editor) }, modifier = Modifier.testTag("${editor.id}-open")) { Text("Open") }
            } else JoyImageBody(editor, readOnly, maxAllowedSizeMB, upload, onSignal, onDelete?.let { delete ->
                { delete(fileEvent(editor, page, documentId, documentIdentifier, fileId, positionId)) }
            })
        }
        // With an inline opener, the chart is drawn small and without inputs beside Open. Without
        // one, the editable body lets points be changed in place.
        editor is ChartEditor -> frame {
            if (onOpenInlineChart != null) {
                ChartCanvas(rememberLive(editor.state).lines, Modifier.height(120.dp))
                TextButton(onClick = { onOpenInlineChart(editor) }, modifier = Modifier.testTag("${editor.id}-open")) { Text("Open") }
            } else JoyChartBody(editor, readOnly, onSignal)
        }
        // When showTables is false, this branch still matches, so the table is hidden instead of
        // falling through to the unsupported-field text.
        editor is TableEditor -> if (showTables) table(editor, onOpenInline?.let { { it(editor) } })
        // The claim must be the Boolean true: a JSON true decodes to true, while the string "true"
        // stays a String and fails. A collection that fails this check falls through to the next
        // branch.
        editor is CollectionEditor && license.isValid() && license.claims["collectionField"] == true ->
            table(editor, onOpenInlineCollection?.let { { it(editor) } })
        // There is no else branch, so a field that matches nothing renders nothing when
        // showUnsupportedFields is off.
        showUnsupportedFields -> frame { Text("Unsupported field: ${editor.component.type}") }
    }
}

/** A field's label, with its tip, over [content]; a hidden field shows nothing. */
@Composable
private fun FieldFrame(
    editor: ComponentEditor,
    decoratorConfig: DecoratorConfig,
    onDecoratorClick: ((Decorator) -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Reading live state recomposes the frame whenever the field's visibility or validity changes.
    val state = rememberLive(editor.state)
    // The frame takes the focus that ComponentEditor.focus asks for, as a text field's input does.
    val modifier = Modifier.testTag("comp-${editor.id}").focusRequester(editor.focusRequester).focusable()
    JoyComponent(visible = state.visibility != Visibility.Hidden, modifier = modifier) {
        // Validity is shown only for required fields. The trailing icon appears only when a tip
        // exists and is visible, and the tip itself is the label's trailing content.
        JoyFieldLabel(
            id = editor.id,
            title = editor.title,
            validity = if (editor.required) state.validity else null,
            hasTrailingIcon = editor.tip?.visible ?: false,
            decorators = rememberLive(editor.decorators),
            onDecoratorClick = onDecoratorClick,
            visibleLimitInFields = decoratorConfig.visibleLimitInFields,
        ) { editor.tip?.let { JoyTip(it, editor.id) } }
        // The content follows the label inside the same component, so it shares the label's
        // visibility and focus modifier.
        content()
    }
}
