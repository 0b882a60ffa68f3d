package telriren

import androidx.compose.runtime.MutableState
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.events.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Readers and writers for the Form's inline row-form state. The collection
// keeps its own copies, apart from the table's.
private fun collectionRowFormSubmission(delegate: MutableState<Submission?>): Submission? = delegate.value

/**
 * These setters only store the value, and Compose readers of the state recompose when it changes.
 */
private fun setCollectionRowFormSubmission(delegate: MutableState<Submission?>, submission: Submission?) {
    delegate.value = submission
}

private fun openedViaNavigation(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setOpenedViaNavigation(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun collectionOpenedViaNavigation(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setCollectionOpenedViaNavigation(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun columnIdToOpen(delegate: MutableState<String?>): String? = delegate.value

private fun setColumnIdToOpen(delegate: MutableState<String?>, id: String?) {
    delegate.value = id
}

private fun collectionColumnIdToOpen(delegate: MutableState<String?>): String? = delegate.value

private fun setCollectionColumnIdToOpen(delegate: MutableState<String?>, id: String?) {
    delegate.value = id
}

private fun rowFormFocus(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setRowFormFocus(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun collectionRowFormFocus(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setCollectionRowFormFocus(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * Builds the [ComponentEvent.FieldEvent] for a field editor, with its
 * position id and the [Target] that matches the signal, and hands it to
 * the matching callback (`onFieldChange`, `onFocus` or `onBlur`).
 *
 * Nothing is sent when `mode == readonly`.
 */
private fun <T> emit(
    componentEditor: ComponentEditor,
    page: Page,
    editor: DocumentEditor,
    fileId: String?,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    signal: Signal<T>,
): Unit? {
    val documentId = editor.id
    val documentIdentifier = editor.identifier
    // A field missing from the position map is sent with an empty position id.
    val fieldPosition = fieldPositionMap[componentEditor.component.id]
    // For example, a component id that is absent from the map still produces an event, with
    // positionId set to "".
    val positionId = fieldPosition?.id ?: ""
    // The target follows the signal kind alone, so Change, Focus and Blur each map to one fixed
    // target whatever the editor type.
    val target = when (signal) {
        is Signal.Change -> Target.FieldUpdate.value
        is Signal.Focus -> Target.FieldFocus.value
        is Signal.Blur -> Target.FieldBlur.value
    }
    val event = ComponentEvent.FieldEvent(
        componentEditor = componentEditor,
        page = page,
        documentId = documentId,
        documentIdentifier = documentIdentifier,
        fileId = fileId,
        target = target,
        positionId = positionId,
    )
    // Readonly documents send no field events.
    if (mode == Mode.readonly) return null
    // Returns null both for readonly mode and when the matching callback is absent, so a caller
    // cannot use the result to tell the two apart.
    return when (signal) {
        is Signal.Change -> onFieldChange?.invoke(event)
        is Signal.Focus -> onFocus?.invoke(event)
        is Signal.Blur -> onBlur?.invoke(event)
    }
}

// Callbacks handed to the inline table and collection editors, and the
// blur handlers that close the open inline editor.
private fun onInlineRowFormSubmissionChange(delegate: MutableState<Submission?>, it: Submission) {
    // The table path writes the shared inline row-form state, while the collection path writes its
    // own copy, so the two row forms never overwrite each other.
    setInlineRowFormSubmission(delegate, it)
}

private fun onInlineOpenedViaNavigationChange(delegate: MutableState<Boolean>, it: Boolean) {
    setOpenedViaNavigation(delegate, it)
}

private fun onInlineColumnIdToOpenChange(delegate: MutableState<String?>, it: String?) {
    setColumnIdToOpen(delegate, it)
}

private fun onInlineRowFormFocusChange(delegate: MutableState<Boolean>, it: Boolean) {
    setRowFormFocus(delegate, it)
}

private fun onTableBlur(
    scope: CoroutineScope,
    table: TableEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    inlineShowFiltersView: MutableState<Boolean>,
    page: Page,
    editor: DocumentEditor,
    fileId: String?,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
) {
    // The open editor is cleared and the filter view hidden first, so the UI closes at once and
    // does not wait for the filter reset.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    setInlineShowFiltersView(inlineShowFiltersView, false)
    // Reset the table's filters off the main thread.
    scope.launch(Dispatchers.Default) { tableFilterReset(table) }
    emit(table, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onCollectionRowFormSubmissionChange(delegate: MutableState<Submission?>, it: Submission) {
    // This writes only the collection's row-form state and leaves the table's untouched.
    setCollectionRowFormSubmission(delegate, it)
}

private fun onCollectionOpenedViaNavigationChange(delegate: MutableState<Boolean>, it: Boolean) {
    setCollectionOpenedViaNavigation(delegate, it)
}

private fun onCollectionColumnIdToOpenChange(delegate: MutableState<String?>, it: String?) {
    setCollectionColumnIdToOpen(delegate, it)
}

private fun onCollectionRowFormFocusChange(delegate: MutableState<Boolean>, it: Boolean) {
    setCollectionRowFormFocus(delegate, it)
}

private fun onCollectionBlur(
    scope: CoroutineScope,
    collection: CollectionEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    inlineShowCollectionFiltersView: MutableState<Boolean>,
    page: Page,
    editor: DocumentEditor,
    fileId: String?,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
) {
    // The collection flag is cleared here, not the table flag, since the two filter views are
    // tracked on their own.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    setInlineShowCollectionFiltersView(inlineShowCollectionFiltersView, false)
    // Reset the collection's filters off the main thread.
    scope.launch(Dispatchers.Default) { collectionFilterReset(collection) }
    emit(collection, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onSignatureBlur(
    signature: SignatureEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    page: Page,
    editor: DocumentEditor,
    fileId: String?,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
) {
    // Signature, image and chart editors have no filter view, so blurring them only clears the
    // open editor before the event is sent.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    emit(signature, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onImageBlur(
    image: ImageEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    page: Page,
    editor: DocumentEditor,
    fileId: String?,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
) {
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    emit(image, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onImageChange(
    image: ImageEditor,
    page: Page,
    editor: DocumentEditor,
    fileId: String?,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
    items: List<*>?,
) {
    // The items are passed through as given, including null, and a Change signal ends up as an
    // onFieldChange call unless mode is readonly.
    emit(image, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Change(items))
}

private fun onChartBlur(
    chart: ChartEditor,
    inlineOpenable: MutableState<InlineOpenable>,
    page: Page,
    editor: DocumentEditor,
    fileId: String?,
    fieldPositionMap: Map<String, FieldPosition>,
    mode: Mode?,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onFocus: ((ComponentEvent<*>) -> Unit)?,
    onBlur: ((ComponentEvent<*>) -> Unit)?,
) {
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    emit(chart, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

// Open callbacks: mark the tapped field as the open inline editor.
private fun onTableOpen(inlineOpenable: MutableState<InlineOpenable>, table: TableEditor) {
    // Only one inline editor can be open at a time, because each open callback replaces whatever
    // value the single shared state held.
    setInlineOpenable(inlineOpenable, InlineOpenable.Table(table))
}

private fun onCollectionOpen(inlineOpenable: MutableState<InlineOpenable>, collection: CollectionEditor) {
    setInlineOpenable(inlineOpenable, InlineOpenable.Collection(collection))
}

private fun onSignatureOpen(inlineOpenable: MutableState<InlineOpenable>, signature: SignatureEditor) {
    setInlineOpenable(inlineOpenable, InlineOpenable.Signature(signature))
}

private fun onImageOpen(inlineOpenable: MutableState<InlineOpenable>, image: ImageEditor) {
    setInlineOpenable(inlineOpenable, InlineOpenable.Image(image))
}

private fun onChartOpen(inlineOpenable: MutableState<InlineOpenable>, chart: ChartEditor) {
    setInlineOpenable(inlineOpenable, InlineOpenable.Chart(chart))
}
