/*
 * Lays out a page's component editors in a lazily composed column, leaving out hidden ones, and
 * builds the field events those editors report. Components watches each editor's visibility and
 * builds a field-to-position map once per page. It then passes each visible editor, with all
 * configuration and callbacks, to componentItem. decoratorClick and emit both look up the field
 * position id by component id and wrap the editor in a FieldEvent. emit picks the target string
 * and callback by signal kind and sends nothing in readonly mode.
 */
package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import cinematic.watchAsState

import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.events.Target
import telriren.tools.visibility.Visibility
import telriren.tools.visibility.VisibilityState

/**
 * Renders the editable component column for a [page] in a [LazyColumn],
 * skipping editors whose visibility is hidden.
 */
@Composable
fun Components(
    editors: List<ComponentEditor>,
    mode: Mode,
    page: Page,
    preview: Int,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionId: String,
    hideLegalVerbiage: Boolean,
    origin: Origin,
    verticalArrangement: Arrangement.Vertical,
    showUnsupportedFields: Boolean,
    showUnsupportedColumns: Boolean,
    showTables: Boolean,
    showRowNumbers: Boolean,
    license: License,
    modifier: Modifier,
    contentPadding: PaddingValues,
    lazyColumnState: LazyListState = rememberLazyListState(),
    // File config
    maxAllowedSizeMB: Int? = null,
    // Table config
    singleClickRowEdit: Boolean = false,
    // File callbacks
    onUpload: (suspend (ComponentEvent<out AbstractFileEditor>) -> List<String>)? = null,
    onDelete: ((ComponentEvent<out AbstractFileEditor>) -> Unit)? = null,
    // Capture callback
    onCapture: (suspend (ComponentEvent<out AbstractCompStringEditor>) -> String)? = null,
    // Field lifecycle callbacks
    onFieldChange: ((ComponentEvent<*>) -> Unit)? = null,
    onBlur: ((ComponentEvent<*>) -> Unit)? = null,
    onFocus: ((ComponentEvent<*>) -> Unit)? = null,
    // Table inline editing
    onOpenInline: ((TableEditor) -> Unit)? = null,
    // Collection inline editing
    onOpenInlineCollection: ((CollectionEditor) -> Unit)? = null,
    onOpenInlineSignature: ((SignatureEditor) -> Unit)? = null,
    onOpenInlineImage: ((ImageEditor) -> Unit)? = null,
    onOpenInlineChart: ((ChartEditor) -> Unit)? = null,
    // Decorators
    decoratorConfig: DecoratorConfig,
) {
    // Recomputed only when page changes. distinctBy keeps the first position per field, so the
    // first one wins where associateBy alone would keep the last: positions (f1,p1),(f1,p2) give
    // f1→p1.
    val fieldPositionMap = remember(page) {
        page.positions.distinctBy { it.field }.associateBy { it.field }
    }
    // filterVisible subscribes to every editor's state, so a visibility change recomposes this
    // function and adds or removes that editor's item.
    val filteredEditors = editors.filterVisible()
    LazyColumn(
        modifier = modifier.testTag("scrollable-component"),
        state = lazyColumnState,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
    ) {
        // Keys must be unique within a LazyColumn, so two editors with the same id fail at layout.
        // contentType groups slots by component class name so compositions are reused only between
        // components of the same kind.
        items(
            items = filteredEditors,
            key = { it.id },
            contentType = { it.component::class.simpleName },
        ) { editor ->
            componentItem(
                editor
                ,page=page
                ,documentId=documentId
                ,documentIdentifier=documentIdentifier
                ,fileId=fileId
                ,fieldPositionMap=fieldPositionMap
                ,fieldPositionId=fieldPositionId
                ,mode=mode
                ,onFieldChange=onFieldChange
                ,onFocus=onFocus
                ,onBlur=onBlur
                ,origin=origin
                ,decoratorConfig=decoratorConfig
                ,hideLegalVerbiage=hideLegalVerbiage
                ,maxAllowedSizeMB=maxAllowedSizeMB
                ,onOpenInlineSignature=onOpenInlineSignature
                ,onUpload=onUpload
                ,onDelete=onDelete
                ,onOpenInlineImage=onOpenInlineImage
                ,onCapture=onCapture
                ,showTables=showTables
                ,preview=preview
                ,showUnsupportedColumns=showUnsupportedColumns
                ,showRowNumbers=showRowNumbers
                ,license=license
                ,singleClickRowEdit=singleClickRowEdit
                ,onOpenInline=onOpenInline
                ,onOpenInlineCollection=onOpenInlineCollection
                ,onOpenInlineChart=onOpenInlineChart
                ,showUnsupportedFields=showUnsupportedFields
                ,
            )
        }
        // Adds one empty slot after the last editor, so the list holds one item even when every
        // editor is hidden.
        item { }
    }
}

/**
 * Keeps the editors whose watched state is not [Visibility.Hidden]; states
 * that carry no visibility count as visible.
 */
@Composable
private fun List<ComponentEditor>.filterVisible(): List<ComponentEditor> {
    // watchAsState is called for every editor, hidden or not, in list order, so states[i] always
    // pairs with the editor at index i.
    val states = map { it.state.watchAsState() }
    // A state that is not a VisibilityState casts to null, and null is not Hidden, so that editor
    // is kept.
    return filterIndexed { index, _ ->
        (states[index] as? VisibilityState)?.visibility != Visibility.Hidden
    }
}

/**
 * Per-field decorator-click wiring. Returns null when [onFocus] is null.
 */
internal fun ComponentEditor.decoratorClick(
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    page: Page,
    documentId: String,
    documentIdentifier: String,
    fileId: String,
    fieldPositionMap: Map<String, FieldPosition>,
): ((Decorator) -> Unit)? {
    // With no onFocus, callers get null rather than a handler that does nothing, so they can tell
    // decorators have no click wiring.
    val handler = onFocus ?: return null
    // The position id falls back to an empty string when the component has no position on this
    // page. The target is the decorator's action, or empty when it has none, and the event goes to
    // the onFocus handler.
    return { decorator ->
        val fieldPosId = fieldPositionMap[component.id]?.id.orEmpty()
        handler(
            ComponentEvent.FieldEvent(
                target = decorator.action.orEmpty(),
                page = page,
                componentEditor = this,
                documentId = documentId,
                documentIdentifier = documentIdentifier,
                fileId = fileId,
                fieldPositionId = fieldPosId,
            )
        )
    }
}

/**
 * Emits the appropriate field-lifecycle callback based on [signal] kind.
 * Nothing is emitted in readonly [mode].
 */
internal fun <T : Any> ComponentEditor.emit(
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
    signal: Signal<T>,
): Unit? {
    // Unlike decoratorClick, a component missing from the map falls back to the caller's
    // fieldPositionId instead of an empty string.
    val posId = fieldPositionMap[component.id]?.id ?: fieldPositionId
    // Exhaustive over the three signal kinds with no else branch, so a new Signal subtype forces
    // this mapping to be updated.
    val target: String = when (signal) {
        is Signal.Change -> Target.FieldUpdate.value
        is Signal.Focus -> Target.FieldFocus.value
        is Signal.Blur -> Target.FieldBlur.value
    }
    // Built before the mode check, so the event is created even when readonly drops it.
    val event = ComponentEvent.FieldEvent(
        target = target,
        page = page,
        componentEditor = this,
        documentId = documentId,
        documentIdentifier = documentIdentifier,
        fileId = fileId,
        fieldPositionId = posId,
    )
    // Readonly returns null, the same result as a missing callback, so callers cannot tell those
    // two cases apart.
    if (mode == Mode.readonly) return null
    // Returns Unit only when the matching callback exists and was invoked, and null otherwise. For
    // example, a Blur signal with onBlur unset gives null.
    return when (signal) {
        is Signal.Change -> onFieldChange?.invoke(event)
        is Signal.Focus -> onFocus?.invoke(event)
        is Signal.Blur -> onBlur?.invoke(event)
    }
}

/** Fills the available width. */
internal val fullWidthModifier: Modifier = Modifier.fillMaxWidth()
