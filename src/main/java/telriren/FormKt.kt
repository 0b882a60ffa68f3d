/*
 * Renders the current page of a DocumentEditor as a Compose form: a navigation bar on top, then
 * either a loading indicator, the page's field list, or one table, collection, signature, image or
 * chart field opened in place of that list. A single `inlineHost` state picks the body; open
 * callbacks store a typed InlineOpenable in it, and the blur handlers set it back to None, reset
 * filter views and emit a blur event. Three LaunchedEffects run the flow: editor initialization,
 * page changes (page blur and focus events, closing the inline editor, reloading fields) and
 * navigation targets (open inline, or scroll and focus, then clear the target). Events from inline
 * editors are built by formEmit, which adds the field's position id and a Target and sends nothing
 * in readonly mode. Row-form and filter state for the inline table and collection is remembered
 * with the open flag as its key, so each open or close starts it fresh.
 */
@file:JvmMultifileClass
@file:JvmName("FormKt")

package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import io.telriren.compose.Secrets

import telriren.collections.PageCollection
import telriren.collections.PageCollectionState
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.document.DocumentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.Origin
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.form.FormContext
import telriren.form.FormFilterDialogs
import telriren.form.FormInlineCollectionContent
import telriren.form.FormInlineChartContent
import telriren.form.FormInlineImageContent
import telriren.form.FormInlineSignatureContent
import telriren.form.FormInlineTableContent
import telriren.table.tools.rememberScrollPositionListState
import telriren.tooling.LoadingIndicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import androidx.compose.runtime.MutableState
import telriren.events.Target
import kotlinx.coroutines.CoroutineScope

/**
 * Displays a form with the specified configurations.
 * ##### Fields:
 * - **editor**: The [DocumentEditor] instance for the form.
 * - **mode**: The [Mode] of the form, defaults to [Mode.fill].
 * - **maxAllowedSizeMB**: Maximum file upload size in megabytes allowed.
 * - **onUpload**: Callback for handling file uploads.
 * - **onCapture** Callback for handling media capture fields.
 * - **onBlur**: Callback for handling blur events.
 * - **onFocus**: Callback for handling focus events.
 * - **license**: License key for the form.
 * - **isPageDuplicateEnabled**: Toggle to enable or disable page duplication.
 * - **isPageDeleteEnabled**: Toggle to enable or disable page deletion.
 * - **singleClickRowEdit**: Condition for enabling single-click row editing.
 * - **onFieldChange**: Callback for handling field change events.
 * - **navigation**: Composable for handling navigation.
 * - **error**: Composable for handling errors.
 * - **showUnsupportedFields**: Toggle for showing unsupported fields.
 * - **showUnsupportedColumns**: Toggle for showing unsupported columns.
 * - **showRowNumbers**: Toggle for showing row numbers.
 * - **modifier**: Modifier for the composable.
 * - **arrangement**: Vertical arrangement for the layout.
 * - **contentPadding**: Padding for the content.
 * - **inlineFields**: When true, table, collection, signature, image and chart fields
 *   are opened inside the form, in place of the field list. Default false.
 * - **decoratorConfig**: Decorator configuration for the fields.
 */
@Deprecated("Use Form(editor, config) instead. Build a FormConfig and pass it to both rememberDocumentEditor and Form.")
@Composable
public fun Form(
  editor: DocumentEditor,
  mode: Mode = Mode.fill,
  maxAllowedSizeMB: Int? = null,
  onUpload: (suspend ComponentEvent<AbstractFileEditor>.() -> List<String>)? = null,
  onCapture: (suspend ComponentEvent<AbstractCompStringEditor>.() -> String)? = null,
  onBlur: ((ComponentEvent<*>) -> Unit)? = null,
  onFocus: ((ComponentEvent<*>) -> Unit)? = null,
  license: String? = Secrets.LICENSE,
  isPageDuplicateEnabled: Boolean = false,
  isPageDeleteEnabled: Boolean = false,
  singleClickRowEdit: Boolean = false,
  onFieldChange: ((ComponentEvent<*>) -> Unit)? = null,
  navigation: (@Composable
(PageCollection, PageCollectionState) -> Unit)? = { pageCollection, pageState ->
    if (isPageDuplicateEnabled) {
      // The duplicate and delete bar is used only in fill mode and when the page collection is not
      // explicitly non-editable; because the test is `!= false`, an `editable` of null counts as
      // editable.
      if (mode == Mode.fill && pageCollection.editable != false) {
        // Page additions are forwarded as a PageAdd event carrying the new page and its index, and
        // only when an onFieldChange callback was supplied.
        PageNavigationWithDuplicateDelete(pageCollection, pageState, usePagination = true,
            isPageDeleteEnabled = isPageDeleteEnabled, onFieldChange = onFieldChange,
            onPageAdd = { addedPage, index ->
              if (onFieldChange != null) {
                onFieldChange(ComponentEvent.PageEvent.PageAdd.create(addedPage, index))
              }
            }
        )
      } else {
        // Readonly mode, or a collection marked non-editable, falls back to the plain paginated
        // bar even when duplication is enabled.
        PageNavigation(pageCollection, pageState, ignoreEditable = false, usePagination = true)
      }
    } else if (isPageDeleteEnabled) {
      // Reached only when duplication is off and deletion is on; it applies the same mode and
      // editable test as the duplicate branch.
      if (mode == Mode.fill && pageCollection.editable != false) {
        PageNavigationWithDeleteOnly(pageCollection, pageState, isPageDeleteEnabled = isPageDeleteEnabled,
            onFieldChange = onFieldChange)
      } else {
        PageNavigation(pageCollection, pageState, ignoreEditable = false, usePagination = true)
      }
    } else {
      // With both page flags off, every mode gets the plain paginated bar, with editable
      // respected.
      PageNavigation(pageCollection, pageState, ignoreEditable = false, usePagination = true)
    }
  },
  error: @Composable
(Error) -> Unit = { Text(text = it.toString()) },
  showUnsupportedFields: Boolean = false,
  showUnsupportedColumns: Boolean = true,
  showRowNumbers: Boolean = true,
  modifier: Modifier = Modifier,
  arrangement: Arrangement.Vertical = Arrangement.spacedBy(16.dp),
  contentPadding: PaddingValues = PaddingValues(0.dp),
  inlineFields: Boolean = false,
  decoratorConfig: DecoratorConfig = DecoratorConfig.default,
) {
  // The licence built from the key is shared by the collection-validation switch, FormContext and
  // the field list.
  val licence = rememberLicence(license)
  // While the editor reports an error, only the `error` composable is shown, and the rest of the
  // form is not composed.
  val documentError = editor.error.watchAsState()
  if (documentError != null) {
    error(documentError)
    return
  }

  // The document is taken from the editor once per editor id, so recompositions with the same id
  // reuse this value.
  val document = remember(editor.id) {
    editor.toDocument()
  }
  // Uses the id of the document's first file, or an empty string when the document has no files;
  // it is recomputed only when the document id changes.
  val fileId = remember(document.id) {
    document.files.firstOrNull()?.id ?: ""
  }

  // The page state is watched, so switching pages recomposes the form with the new `page`.
  val pages = editor.pages
  val pageCollectionState = editor.pages.state.watchAsState()

  val page = pageCollectionState.page
  // With no current page, only a centered message is shown, and none of the effects below are
  // started.
  if (page == null) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
      Text(text = "No page found in JoyDoc", modifier = Modifier.align(Alignment.Center))
    }
    return
  }
  // Each page gets a new list state, so a new page starts at the top; navigation targets scroll
  // this state.
  val pageState = remember(page) {
    LazyListState()
  }

  // The scope runs on Dispatchers.Default and is used for loading fields, resetting filters and,
  // through FormContext, for the inline editors.
  val scopeCall = rememberCoroutineScope { Dispatchers.Default }
  // Starts from the editor's own flag and is set to true after init() returns, which restarts the
  // page effect keyed on it.
  val isInitialized = remember { mutableStateOf(editor.isInitialized) }
  // A null value means the fields are still loading; the state is keyed on the page, so a page
  // switch shows the loading indicator again until the new fields arrive.
  val fields = remember(page) { mutableStateOf<List<ComponentEditor>?>(null) }
  // Kept across page changes so the page effect knows which page to blur.
  val previousPage = remember { mutableStateOf<Page?>(null) }
  // The one slot deciding which inline editor, if any, replaces the field list.
  val inlineHost = remember { mutableStateOf<InlineOpenable>(InlineOpenable.None) }

  // Runs once for each editor instance; an editor that is already initialized skips init(), and
  // the seeded flag is already true.
  LaunchedEffect(editor) {
    if (!editor.isInitialized) {
      editor.init()
      isInitialized.value = true
    }
  }

  // Collection fields take part in validation only when the licence claims them.
  val collectionsExplicitlyEnabled = licence.isValid() && licence.claims["collectionField"] == true
  // Re-runs only when the licence-derived flag flips, so the editor is told again after a licence
  // change.
  LaunchedEffect(collectionsExplicitlyEnabled) {
    editor.setIncludeCollectionFieldsInValidation(collectionsExplicitlyEnabled)
  }

  // A page change closes any open inline editor and emits blur for the
  // previous page and focus for the new one.
  LaunchedEffect(page, isInitialized.value) {
    // Before initialization no page events are sent and the fields stay null.
    if (!isInitialized.value) return@LaunchedEffect

    val previous = previousPage.value
    // Pages are compared by id, so a re-run for the same page, such as the one after
    // initialization, sends nothing. For a switch from A to B, A gets blur, the inline editor is
    // closed and B gets focus; on the first run there is no previous page, so only focus is sent.
    if (previous?.id != page.id) {
      previous?.let { prev ->
        onBlur?.invoke(ComponentEvent.PageEvent.PageBlur(prev))
      }
      inlineHost.value = InlineOpenable.None
      onFocus?.invoke(ComponentEvent.PageEvent.PageFocus(page))
      previousPage.value = page
    }
    // Fields load after onFocus has been emitted.
    scopeCall.launch {
      fields.value = editor.fields.from(page.id)
    }
  }

  // Each new target value restarts the navigation effect below.
  val navigationTarget = editor.navigationTarget.watchAsState()

  // Navigation coordinator. Under inline mode, a target pointing at a
  // Table/Collection field opens it inline instead of scrolling; every other
  // target scrolls (and optionally focuses) and closes any active inline editor.
  LaunchedEffect(navigationTarget) {
    // A null target does nothing.
    val target = navigationTarget ?: return@LaunchedEffect
    // scrollIndex counts only visible fields: with fields [a, hidden b, c], index 1 resolves to c.
    val fieldsAtPage = editor.fields.from(page.id).filter { !it.hidden.value }
    // An index outside the visible list gives null, so nothing opens inline and focus is skipped,
    // but the scroll below still runs with that index.
    val targetEditor = fieldsAtPage.getOrNull(target.scrollIndex)

    // Only tables and collections are opened inline by navigation; targets on signature, image or
    // chart fields scroll like any other field.
    if (inlineFields && targetEditor is TableEditor) {
      inlineHost.value = InlineOpenable.Table(targetEditor)
      editor.clearNavigationTarget()
      return@LaunchedEffect
    }
    if (inlineFields && targetEditor is CollectionEditor) {
      inlineHost.value = InlineOpenable.Collection(targetEditor)
      editor.clearNavigationTarget()
      return@LaunchedEffect
    }

    // A target on the field whose inline editor is already open leaves it open.
    val activeHostFieldId = inlineHost.value.fieldId
    // The target is cleared here too, so the same target can be set again later.
    if (targetEditor?.id == activeHostFieldId) {
      editor.clearNavigationTarget()
      return@LaunchedEffect
    }

    // The open editor is closed before the host is reset, so its own close work runs while it is
    // still the stored host.
    inlineHost.value.close()
    inlineHost.value = InlineOpenable.None
    // Suspends once, giving queued work on the effect's dispatcher a turn before scrolling starts.
    yield()

    // animateScrollToItem suspends until the animation ends, so only the instant scroll waits 100
    // ms before focusing.
    if (target.animate) {
      pageState.animateScrollToItem(target.scrollIndex)
    } else {
      pageState.scrollToItem(target.scrollIndex)
      if (target.focus) {
        delay(100)
      }
    }
    if (target.focus) {
      // Focus uses the visible-field list read at the start of this run, with the same
      // scrollIndex.
      fieldsAtPage.getOrNull(target.scrollIndex)?.focus()
    }

    // Reached after scrolling and optional focus; the early returns above clear the target
    // themselves.
    editor.clearNavigationTarget()
  }

  // distinctBy keeps the first position for each field id, so a field placed twice, as positions
  // p1 and p2, maps to p1.
  val fieldPositionMap = remember(page) {
    page.positions.distinctBy { it.field }.associateBy { it.field }
  }

  // Inline editor state, reset whenever the inline table or collection opens or closes.
  val isInlineTable = inlineHost.value is InlineOpenable.Table
  // These two flags serve as remember keys below, so all state keyed on them resets when its
  // editor opens or closes.
  val isInlineCollection = inlineHost.value is InlineOpenable.Collection

  // Filter sheets start hidden on each open and close of the inline table or collection.
  val showFilters = remember(isInlineTable) { mutableStateOf(false) }
  val showCollectionFilters = remember(isInlineCollection) { mutableStateOf(false) }

  // The table and collection each get their own list state under separate keys.
  val tableListState = rememberScrollPositionListState("table")

  val collectionListState = rememberScrollPositionListState("collection")

  // A row-form submission starts as Pending for each open of the inline editor.
  val tableRowFormSubmission = remember(isInlineTable) { mutableStateOf<Submission>(Submission.Pending) }
  val collectionRowFormSubmission = remember(isInlineCollection) { mutableStateOf<Submission>(Submission.Pending) }

  // Resets to false on every open or close, so the error-navigation marker never carries over to
  // the next open.
  val tableOpenedViaErrorNavigation = remember(isInlineTable) { mutableStateOf(false) }
  val collectionOpenedViaErrorNavigation = remember(isInlineCollection) { mutableStateOf(false) }

  // Column to open in the inline row form, if any.
  val tableColumnIdToOpen = remember(isInlineTable) { mutableStateOf<String?>(null) }
  // Resets to null on each open or close of the inline collection.
  val collectionColumnIdToOpen = remember(isInlineCollection) { mutableStateOf<String?>(null) }

  // Row-form focus requests start off on each open or close.
  val tableRowFormFocus = remember(isInlineTable) { mutableStateOf(false) }
  val collectionRowFormFocus = remember(isInlineCollection) { mutableStateOf(false) }

  // Shared context for the inline editors.
  val formContext = remember(page, fileId, fieldPositionMap, scopeCall, mode, maxAllowedSizeMB, showUnsupportedColumns, singleClickRowEdit, showRowNumbers, licence, onUpload, onCapture, onFieldChange, onBlur, onFocus) {
    // Rebuilt whenever any of the listed inputs changes; the table and collection content and the
    // filter dialogs share this one instance.
    FormContext(
      page = page,
      documentId = editor.id,
      joyDocId = editor.identifier,
      fileId = fileId,
      fieldPositionMap = fieldPositionMap,
      coroutineScope = scopeCall,
      mode = mode,
      maxAllowedSizeMB = maxAllowedSizeMB,
      showUnsupportedColumns = showUnsupportedColumns,
      singleClickRowEdit = singleClickRowEdit,
      showRowNumbers = showRowNumbers,
      licence = licence,
      onUpload = onUpload,
      onCapture = onCapture,
      onFieldChange = onFieldChange,
      onBlur = onBlur,
      onFocus = onFocus,
    )
  }

  // Stacks the navigation bar, exactly one body branch, and the filter dialogs.
  Column(
    modifier = modifier,
    verticalArrangement = arrangement,
    horizontalAlignment = Alignment.Start
  ) {
    // Passing null for navigation removes the bar entirely.
    if (navigation != null)
      navigation(pages, pageCollectionState)

    // The loading indicator fills the remaining height until the page effect's launched load sets
    // the fields.
    if (fields.value == null) {
      LoadingIndicator("Loading fields at ${page.name}", Modifier.fillMaxWidth().weight(1f))
    } else if (inlineFields &&
      inlineHost.value is InlineOpenable.Table
    ) {
      // The cast holds because the branch condition checked this type in the same composition.
      // Each inline editor closes through its blur handler, which clears the host and emits blur;
      // table and collection filters are reset on scopeCall.
      val tableEditor = (inlineHost.value as InlineOpenable.Table).editor
      // The row-form state is held by Form and passed down with setters, so it outlives the
      // content's own recompositions and resets through the open-flag keys. onClose first calls
      // close() on the host, then onTableBlur resets the host, hides the filters and emits blur.
      FormInlineTableContent(
        state = formContext,
        editor = tableEditor,
        modifier = Modifier.fillMaxWidth().weight(1f),
        scrollState = tableListState,
        rowFormSubmission = tableRowFormSubmission.value,
        onRowFormSubmissionChange = { tableRowFormSubmission.value = it },
        openedViaErrorNavigation = tableOpenedViaErrorNavigation.value,
        onOpenedViaErrorNavigationChange = { tableOpenedViaErrorNavigation.value = it },
        columnIdToOpen = tableColumnIdToOpen.value,
        onColumnIdToOpenChange = { tableColumnIdToOpen.value = it },
        rowFormFocus = tableRowFormFocus.value,
        onRowFormFocusChange = { tableRowFormFocus.value = it },
        onClose = { inlineHost.value.close(); onTableBlur(scopeCall, tableEditor, inlineHost, showFilters, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur) },
        onOpenFilters = { showFilters.value = true },
        decoratorConfig = decoratorConfig,
      )
    } else if (inlineFields &&
      inlineHost.value is InlineOpenable.Collection
    ) {
      // The collection mirrors the table branch but uses its own list state, row-form state and
      // filter flag.
      val collectionEditor = (inlineHost.value as InlineOpenable.Collection).editor
      FormInlineCollectionContent(
        state = formContext,
        editor = collectionEditor,
        modifier = Modifier.fillMaxWidth().weight(1f),
        scrollState = collectionListState,
        rowFormSubmission = collectionRowFormSubmission.value,
        onRowFormSubmissionChange = { collectionRowFormSubmission.value = it },
        openedViaErrorNavigation = collectionOpenedViaErrorNavigation.value,
        onOpenedViaErrorNavigationChange = { collectionOpenedViaErrorNavigation.value = it },
        columnIdToOpen = collectionColumnIdToOpen.value,
        onColumnIdToOpenChange = { collectionColumnIdToOpen.value = it },
        rowFormFocus = collectionRowFormFocus.value,
        onRowFormFocusChange = { collectionRowFormFocus.value = it },
        onClose = { inlineHost.value.close(); onCollectionBlur(scopeCall, collectionEditor, inlineHost, showCollectionFilters, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur) },
        onOpenFilters = { showCollectionFilters.value = true },
        decoratorConfig = decoratorConfig,
      )
    } else if (inlineFields &&
      inlineHost.value is InlineOpenable.Signature
    ) {
      val signatureEditor = (inlineHost.value as InlineOpenable.Signature).editor
      // The emit lambda is remembered, so the signature content gets the same function instance
      // until one of the keys changes.
      val emit: (Signal<String>) -> Unit = remember(page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, signatureEditor) {
        { s -> formEmit(signatureEditor, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, s) }
      }
      // No FormContext is passed here; the upload size limit is passed directly.
      FormInlineSignatureContent(
        editor = signatureEditor,
        modifier = Modifier.fillMaxWidth().weight(1f),
        maxAllowedSizeMB = maxAllowedSizeMB,
        onClose = { inlineHost.value.close(); onSignatureBlur(signatureEditor, inlineHost, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur) },
        onEmit = emit,
      )
    } else if (inlineFields &&
      inlineHost.value is InlineOpenable.Image
    ) {
      // Unlike the signature branch, the image's onEmit lambda is created anew on each
      // recomposition.
      val imageEditor = (inlineHost.value as InlineOpenable.Image).editor
      FormInlineImageContent(
        state = formContext,
        editor = imageEditor,
        modifier = Modifier.fillMaxWidth().weight(1f),
        onClose = { inlineHost.value.close(); onImageBlur(imageEditor, inlineHost, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur) },
        onEmit = { signal ->
          formEmit(imageEditor, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, signal)
        },
      )
    } else if (inlineFields &&
      inlineHost.value is InlineOpenable.Chart
    ) {
      val chartEditor = (inlineHost.value as InlineOpenable.Chart).editor
      // Chart changes and blur go through formEmit, so readonly mode sends no chart events even
      // though the chart is also shown disabled.
      FormInlineChartContent(
        editor = chartEditor,
        modifier = Modifier.fillMaxWidth().weight(1f),
        // A chart is read-only when it is disabled or the form is in readonly mode.
        isDisabled = chartEditor.disabled || mode == Mode.readonly,
        onClose = { inlineHost.value.close(); onChartBlur(chartEditor, inlineHost, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur) },
        onEmit = { signal ->
          formEmit(chartEditor, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, signal)
        },
      )
    } else {
      // With inline fields, opening a table, collection, signature, image or
      // chart field shows it in place of the field list.
      Components(
        editors = fields.value!!,
        mode = mode,
        page = page,
        preview = 5,
        documentId = editor.id,
        documentIdentifier = editor.identifier,
        fileId = fileId,
        fieldPositionId = "",
        hideLegalVerbiage = true,
        origin = Origin.User,
        verticalArrangement = arrangement,
        showUnsupportedFields = showUnsupportedFields,
        showUnsupportedColumns = showUnsupportedColumns,
        showTables = true,
        showRowNumbers = showRowNumbers,
        license = licence,
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = contentPadding,
        lazyColumnState = pageState,
        maxAllowedSizeMB = maxAllowedSizeMB,
        singleClickRowEdit = singleClickRowEdit,
        onUpload = onUpload,
        onDelete = null,
        onCapture = onCapture,
        onFieldChange = onFieldChange,
        onBlur = onBlur,
        onFocus = onFocus,
        onOpenInline = if (inlineFields) { { tableEditor: TableEditor -> onTableOpen(inlineHost, tableEditor) } } else null,
        onOpenInlineCollection = if (inlineFields) { { collectionEditor: CollectionEditor -> onCollectionOpen(inlineHost, collectionEditor) } } else null,
        onOpenInlineSignature = if (inlineFields) { { signatureEditor: SignatureEditor -> onSignatureOpen(inlineHost, signatureEditor) } } else null,
        onOpenInlineImage = if (inlineFields) { { imageEditor: ImageEditor -> onImageOpen(inlineHost, imageEditor) } } else null,
        onOpenInlineChart = if (inlineFields) { { chartEditor: ChartEditor -> onChartOpen(inlineHost, chartEditor) } } else null,
        decoratorConfig = decoratorConfig,
      )
    }

    // Filter sheets for the inline table and collection editors.
    if (inlineFields) {
      // Composed whenever inlineFields is on; each editor argument is null unless the host
      // currently holds that kind, and the show flags reset with the open-flag keys.
      FormFilterDialogs(
        state = formContext,
        tableEditor = (inlineHost.value as? InlineOpenable.Table)?.editor,
        showFilters = showFilters.value,
        onDismissTableFilters = { showFilters.value = false },
        collectionEditor = (inlineHost.value as? InlineOpenable.Collection)?.editor,
        showCollectionFilters = showCollectionFilters.value,
        onDismissCollectionFilters = { showCollectionFilters.value = false },
      )
    }
  }
}

// Readers and writers for the Form's inline row-form state. The collection
// keeps its own copies, apart from the table's.
private fun collectionRowFormSubmission(delegate: MutableState<Submission?>): Submission? = delegate.value

/**
 * Writes the collection's copy; the table's submission is written through
 * setInlineRowFormSubmission.
 */
private fun setCollectionRowFormSubmission(delegate: MutableState<Submission?>, submission: Submission?) {
    delegate.value = submission
}

/**
 * Reads the table's opened-by-navigation flag; the collection has its own reader below.
 */
private fun openedViaNavigation(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setOpenedViaNavigation(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * The collection's counterpart of openedViaNavigation.
 */
private fun collectionOpenedViaNavigation(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setCollectionOpenedViaNavigation(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * Reads the table's column id to open; null means no column is requested.
 */
private fun columnIdToOpen(delegate: MutableState<String?>): String? = delegate.value

private fun setColumnIdToOpen(delegate: MutableState<String?>, id: String?) {
    delegate.value = id
}

/**
 * The collection's counterpart of columnIdToOpen.
 */
private fun collectionColumnIdToOpen(delegate: MutableState<String?>): String? = delegate.value

private fun setCollectionColumnIdToOpen(delegate: MutableState<String?>, id: String?) {
    delegate.value = id
}

/**
 * Reads whether the table's row form should take focus.
 */
private fun rowFormFocus(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setRowFormFocus(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * The collection's counterpart of rowFormFocus.
 */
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
private fun <T> formEmit(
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
    // A field missing from the position map is sent with an empty position id.
    val fieldPosition = fieldPositionMap[componentEditor.component.id]
    val positionId = fieldPosition?.id ?: ""
    // The target follows the signal kind: for example, Signal.Blur produces
    // Target.FieldBlur.value.
    val target = when (signal) {
        is Signal.Change -> Target.FieldUpdate.value
        is Signal.Focus -> Target.FieldFocus.value
        is Signal.Blur -> Target.FieldBlur.value
    }
    // The document id and identifier come from the editor, and the page and file id come from the
    // caller.
    val event = ComponentEvent.FieldEvent(
        componentEditor = componentEditor,
        page = page,
        documentId = editor.id,
        documentIdentifier = editor.identifier,
        fileId = fileId,
        target = target,
        fieldPositionId = positionId,
    )
    // Readonly documents send no field events.
    if (mode == Mode.readonly) return null
    // Because this `when` is used as a value with no else branch, Signal can have only these three
    // kinds; the result is the callback's Unit, or null when the callback is missing or the mode
    // is readonly.
    return when (signal) {
        is Signal.Change -> onFieldChange?.invoke(event)
        is Signal.Focus -> onFocus?.invoke(event)
        is Signal.Blur -> onBlur?.invoke(event)
    }
}

// Callbacks handed to the inline table and collection editors, and the
// blur handlers that close the open inline editor.
private fun onInlineRowFormSubmissionChange(delegate: MutableState<Submission?>, it: Submission) {
    // Table row-form submission changes are written through setInlineRowFormSubmission.
    setInlineRowFormSubmission(delegate, it)
}

private fun onInlineOpenedViaNavigationChange(delegate: MutableState<Boolean>, it: Boolean) {
    // Forwards the table's opened-by-navigation flag to its state.
    setOpenedViaNavigation(delegate, it)
}

private fun onInlineColumnIdToOpenChange(delegate: MutableState<String?>, it: String?) {
    // Forwards the table's requested column id, null included.
    setColumnIdToOpen(delegate, it)
}

private fun onInlineRowFormFocusChange(delegate: MutableState<Boolean>, it: Boolean) {
    // Forwards the table's row-form focus request.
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
    // The host is reset first, so the next composition shows the field list again.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    setInlineShowFiltersView(inlineShowFiltersView, false)
    // Reset the table's filters off the main thread.
    scope.launch(Dispatchers.Default) { tableFilterReset(table) }
    // The blur signal carries Unit, because blur has no value to report.
    formEmit(table, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

private fun onCollectionRowFormSubmissionChange(delegate: MutableState<Submission?>, it: Submission) {
    // Routes collection submissions to the collection's own state, apart from the table's.
    setCollectionRowFormSubmission(delegate, it)
}

private fun onCollectionOpenedViaNavigationChange(delegate: MutableState<Boolean>, it: Boolean) {
    // Forwards the collection's opened-by-navigation flag to its own state.
    setCollectionOpenedViaNavigation(delegate, it)
}

private fun onCollectionColumnIdToOpenChange(delegate: MutableState<String?>, it: String?) {
    // Forwards the collection's requested column id, null included.
    setCollectionColumnIdToOpen(delegate, it)
}

private fun onCollectionRowFormFocusChange(delegate: MutableState<Boolean>, it: Boolean) {
    // Forwards the collection's row-form focus request.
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
    // Follows the same order as onTableBlur: reset the host, hide the collection filters, reset
    // the columns in the background, then emit blur.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    setInlineShowCollectionFiltersView(inlineShowCollectionFiltersView, false)
    // Reset the collection's filters off the main thread.
    scope.launch(Dispatchers.Default) { collectionFilterReset(collection) }
    formEmit(collection, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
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
    // A signature has no filter state, so closing it only resets the host and emits blur.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    formEmit(signature, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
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
    // Same close steps as the signature: reset the host, then emit blur.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    formEmit(image, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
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
    // Sends a Change signal carrying the image items, which may be null, to onFieldChange unless
    // the mode is readonly.
    formEmit(image, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Change(items))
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
    // A chart has no filter state, so closing it only resets the host and emits blur.
    setInlineOpenable(inlineOpenable, InlineOpenable.None)
    formEmit(chart, page, editor, fileId, fieldPositionMap, mode, onFieldChange, onFocus, onBlur, Signal.Blur(Unit))
}

// Open callbacks: mark the tapped field as the open inline editor.
private fun onTableOpen(inlineOpenable: MutableState<InlineOpenable>, table: TableEditor) {
    // Replaces whatever host was stored with the tapped table.
    setInlineOpenable(inlineOpenable, InlineOpenable.Table(table))
}

private fun onCollectionOpen(inlineOpenable: MutableState<InlineOpenable>, collection: CollectionEditor) {
    // Stores the tapped collection as the open inline editor.
    setInlineOpenable(inlineOpenable, InlineOpenable.Collection(collection))
}

private fun onSignatureOpen(inlineOpenable: MutableState<InlineOpenable>, signature: SignatureEditor) {
    // Stores the tapped signature as the open inline editor.
    setInlineOpenable(inlineOpenable, InlineOpenable.Signature(signature))
}

private fun onImageOpen(inlineOpenable: MutableState<InlineOpenable>, image: ImageEditor) {
    // Stores the tapped image as the open inline editor.
    setInlineOpenable(inlineOpenable, InlineOpenable.Image(image))
}

private fun onChartOpen(inlineOpenable: MutableState<InlineOpenable>, chart: ChartEditor) {
    // Stores the tapped chart as the open inline editor.
    setInlineOpenable(inlineOpenable, InlineOpenable.Chart(chart))
}

private fun setInlineOpenable(delegate: MutableState<InlineOpenable>, openable: InlineOpenable) {
    // The open callbacks and blur handlers both write the host through this setter.
    delegate.value = openable
}

private fun setInlineShowFiltersView(delegate: MutableState<Boolean>, value: Boolean) {
    // Used by onTableBlur to hide the table filter sheet.
    delegate.value = value
}

private fun setInlineShowCollectionFiltersView(delegate: MutableState<Boolean>, value: Boolean) {
    // Used by onCollectionBlur to hide the collection filter sheet.
    delegate.value = value
}

private fun setInlineRowFormSubmission(delegate: MutableState<Submission?>, submission: Submission?) {
    // Writes the table's row-form submission, which may be null.
    delegate.value = submission
}

// Drop the selected column, with its filter and sorting, so the rows show in full again.
private fun tableFilterReset(table: TableEditor) = table.columns.reset()

/**
 * Runs on Dispatchers.Default from onCollectionBlur, after the host has already been reset.
 */
private fun collectionFilterReset(collection: CollectionEditor) = collection.columns.reset()
