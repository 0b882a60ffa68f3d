/*
 * Renders a document editor as a form and supplies its page navigation. The config-driven Form
 * unpacks a FormConfig into flags for the other Form overload and keeps the editor on the
 * configured page. Its default navigation is a row with previous and next arrows around the page
 * items and a page selector. The selector allows duplicate and delete only outside read-only mode,
 * and reports page creation and deletion to an optional change callback. The public navigation
 * wrappers each pick pagination and action flags, then go through PagedSelector, which either
 * shows the bare selector or wraps it in the arrow row.
 */
@file:JvmMultifileClass
@file:JvmName("FormKt")

package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.telriren.compose.Secrets
import telriren.collections.PageCollection
import telriren.collections.PageCollectionState
import telriren.editors.document.DocumentEditor
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import telriren.editors.components.ComponentEditor
import telriren.editors.utils.Submission
import telriren.page.JoyPageSelector

/**
 * Because parameters can read earlier ones, config defaults to editor.config and the default
 * navigation reads that config. The default navigation draws nothing unless config.navigation is
 * set. The default error slot draws nothing.
 */
@Composable
fun Form(
    editor: DocumentEditor,
    config: FormConfig = editor.config,
    navigation: @Composable (PageCollection, PageCollectionState) -> Unit = { navigator, state ->
        if (config.navigation) {
            // The arrows and the page items both switch pages by writing state.currentPageId. The
            // pages slot shows the navigator's items and then the page selector.
            DefaultPageCollectionNavigation(
                state = state,
                enableDuplicates = config.pages.enableDuplicates,
                enableDeletes = config.pages.enableDeletes,
                onClick = { id ->
                    state.currentPageId = id
                },
                pages = { pages ->
                    navigator.Items(pages)
                    PageSelectorFromConfig(config, navigator, state)
                },
                modifier = Modifier.fillMaxWidth()
            )
            // The divider is drawn only together with the navigation row.
            HorizontalDivider()
        }
    },
    error: @Composable (Error) -> Unit = {},
    modifier: Modifier = Modifier,
    arrangement: Arrangement.Vertical = Arrangement.spacedBy(16.dp),
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Jump to the configured page whenever it changes
    LaunchedEffect(editor, config.pages.currentPageId) {
        // The effect is keyed on the editor as well, so a new editor is also sent to the
        // configured page. A null id leaves the editor on its current page.
        config.pages.currentPageId?.let { editor.goto(it) }
    }
    // When the config has no license, Secrets.LICENSE is used. Every other argument is read from
    // config or passed through unchanged.
    Form(
        editor = editor,
        mode = config.mode,
        onUpload = config.events.onUpload,
        onCapture = config.events.onCapture,
        onBlur = config.events.onBlur,
        onFocus = config.events.onFocus,
        license = config.license ?: Secrets.LICENSE,
        isPageDuplicateEnabled = config.pages.enableDuplicates,
        isPageDeleteEnabled = config.pages.enableDeletes,
        singleClickRowEdit = config.display.singleClickRowEdit,
        onFieldChange = config.events.onChange,
        navigation = navigation,
        error = error,
        showUnsupportedFields = config.display.showUnsupportedFields,
        showUnsupportedColumns = config.display.showUnsupportedColumns,
        showRowNumbers = config.display.showRowNumbers,
        modifier = modifier,
        arrangement = arrangement,
        contentPadding = contentPadding,
        inlineFields = config.display.inlineFields,
        decoratorConfig = config.display.decorators,
    )
}

// Page selector composables and accessors for the form's delegated state.

@Composable
private fun PageSelectorFromConfig(
    formConfig: FormConfig,
    navigator: PageCollection,
    collectionState: PageCollectionState,
) {
    // With no pages there is nothing to select, so nothing is drawn.
    if (collectionState.pages.isEmpty()) return
    // Duplicate and delete are disabled while the form is read-only.
    val duplicationAllowed = formConfig.pages.enableDuplicates &&
        formConfig.mode != Mode.readonly
    val deletionAllowed = formConfig.pages.enableDeletes &&
        formConfig.mode != Mode.readonly
    // A duplicate keeps the source page's name. The PageCreate event carries the page that was
    // duplicated, not the new copy. Events are sent only when onChange is set.
    JoyPageSelector(
        collectionState = collectionState,
        showDuplicateAction = duplicationAllowed,
        onDuplicate = { page, isDuplicateFields ->
            navigator.duplicate(
                page = page,
                pageName = page.name,
                isDuplicateFields = isDuplicateFields,
            )
            formConfig.events.onChange?.invoke(ComponentEvent.PageEvent.PageCreate(page))
        },
        onNavigate = { page ->
            navigator.navigate(page)
        },
        enableDeletes = deletionAllowed,
        onDelete = { page ->
            if (navigator.delete(page)) {
                // PageDelete is reported only when navigator.delete returns true.
                formConfig.events.onChange?.invoke(ComponentEvent.PageEvent.PageDelete(page))
            }
        },
    )
}

/**
 * Works like PageSelectorFromConfig but takes its flags one by one. A null onFieldChange sends no
 * page events.
 */
@Composable
private fun PageSelectorFromFlags(
    isPageDuplicateEnabled: Boolean,
    mode: Mode,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    isPageDeleteEnabled: Boolean,
    navigator: PageCollection,
    collectionState: PageCollectionState,
) {
    if (collectionState.pages.isEmpty()) return
    // As in the config version, read-only mode turns both actions off whatever the flags say.
    val duplicationAllowed = isPageDuplicateEnabled && mode != Mode.readonly
    val deletionAllowed = isPageDeleteEnabled && mode != Mode.readonly
    JoyPageSelector(
        collectionState = collectionState,
        showDuplicateAction = duplicationAllowed,
        onDuplicate = { page, isDuplicateFields ->
            navigator.duplicate(
                page = page,
                pageName = page.name,
                isDuplicateFields = isDuplicateFields,
            )
            onFieldChange?.invoke(ComponentEvent.PageEvent.PageCreate(page))
        },
        onNavigate = { page ->
            navigator.navigate(page)
        },
        enableDeletes = deletionAllowed,
        onDelete = { page ->
            if (navigator.delete(page)) {
                // Deletion is reported only if the collection actually removed the page.
                onFieldChange?.invoke(ComponentEvent.PageEvent.PageDelete(page))
            }
        },
    )
}

/**
 * This property and the six that follow only read and write the wrapped state's value, giving it a
 * name at the call site.
 */
private var MutableState<Boolean>.isEditorInitialized: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<ComponentEditor>?>.fields: List<ComponentEditor>?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Page>.previousPage: Page
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<InlineOpenable?>.inlineOpenable: InlineOpenable?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.inlineShowFiltersView: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.inlineShowCollectionFiltersView: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Submission?>.inlineRowFormSubmission: Submission?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Steps to the previous or next page around the [pages] slot. With one page and no page actions
 * there is nothing to go to or do, and nothing is shown.
 */
@Composable
fun DefaultPageCollectionNavigation(
    state: PageCollectionState,
    enableDuplicates: Boolean,
    enableDeletes: Boolean,
    onClick: (pageId: String) -> Unit,
    pages: @Composable (List<Page>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // For example, with one page and duplicates enabled the row is still drawn, but both arrows
    // are disabled.
    if (state.pages.size < 2 && !enableDuplicates && !enableDeletes) return
    // If currentPageId matches no page, index is -1. Then index > 0 and the range check below are
    // both false, so both arrows are disabled.
    val index = state.pages.indexOfFirst { it.id == state.currentPageId }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The arrow is enabled only when index > 0, so index - 1 is always a valid position.
        IconButton(onClick = { onClick(state.pages[index - 1].id) }, enabled = index > 0) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous page")
        }
        // The weight lets the page items take all the width left between the two arrows.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) { pages(state.pages) }
        // With 3 pages, lastIndex is 2 and the range is 0 and 1. At index 1 the arrow moves to
        // pages[2]; at index 2 it is disabled.
        IconButton(onClick = { onClick(state.pages[index + 1].id) }, enabled = index in 0 until state.pages.lastIndex) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next page")
        }
    }
}

/** The page selector without page actions; it counts as read-only where the pages aren't editable, unless [ignoreEditable]. */
@Composable
fun PageNavigation(pageCollection: PageCollection, pageState: PageCollectionState, ignoreEditable: Boolean, usePagination: Boolean) {
    // Only an explicit editable == false gives read-only; a null editable counts as editable.
    val mode = if (ignoreEditable || pageCollection.editable != false) Mode.fill else Mode.readonly
    // With both action flags false, a collection with a single page gets no arrow row.
    PagedSelector(pageState, usePagination, false, false) {
        PageSelectorFromFlags(false, mode, null, false, pageCollection, pageState)
    }
}

/** The page selector with duplicate, and delete when [isPageDeleteEnabled]; each page added is reported to [onPageAdd]. */
@Composable
fun PageNavigationWithDuplicateDelete(
    pageCollection: PageCollection,
    pageState: PageCollectionState,
    usePagination: Boolean,
    isPageDeleteEnabled: Boolean,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    onPageAdd: (page: Page, index: Int) -> Unit,
) {
    // The set is filled once from the starting pages and kept across recompositions, so pages
    // present at first composition are never reported.
    val known = remember { pageState.pages.map { it.id }.toMutableSet() }
    // The effect reruns when the pages list changes and reports each id not seen before, with its
    // position. For example, going from [a, b] to [a, c, b] calls onPageAdd(c, 1). Ids stay in the
    // set after removal, so a returning id is not reported again.
    LaunchedEffect(pageState.pages) {
        pageState.pages.forEachIndexed { index, page -> if (known.add(page.id)) onPageAdd(page, index) }
    }
    PagedSelector(pageState, usePagination, true, isPageDeleteEnabled) {
        // Duplication is always offered here, and the mode is fixed to fill.
        PageSelectorFromFlags(true, Mode.fill, onFieldChange, isPageDeleteEnabled, pageCollection, pageState)
    }
}

/**
 * Always paginated and never offers duplication; deletion follows isPageDeleteEnabled.
 */
@Composable
fun PageNavigationWithDeleteOnly(
    pageCollection: PageCollection,
    pageState: PageCollectionState,
    isPageDeleteEnabled: Boolean,
    onFieldChange: ((ComponentEvent<*>) -> Unit)?,
) {
    // Pagination is forced on, and the duplicate flag is false, so a single page shows the row
    // only when deletes are enabled.
    PagedSelector(pageState, true, false, isPageDeleteEnabled) {
        PageSelectorFromFlags(false, Mode.fill, onFieldChange, isPageDeleteEnabled, pageCollection, pageState)
    }
}

/**
 * Shows the bare selector when pagination is off. Otherwise it places the selector inside the
 * arrow row, whose arrows set state.currentPageId.
 */
@Composable
private fun PagedSelector(
    state: PageCollectionState,
    usePagination: Boolean,
    enableDuplicates: Boolean,
    enableDeletes: Boolean,
    selector: @Composable () -> Unit,
) {
    // selector() returns Unit, so returning its result just ends the function after drawing the
    // bare selector.
    if (!usePagination) return selector()
    // The two action flags only decide whether a single-page collection still gets the arrow row.
    DefaultPageCollectionNavigation(
        state = state,
        enableDuplicates = enableDuplicates,
        enableDeletes = enableDeletes,
        onClick = { id -> state.currentPageId = id },
        pages = { selector() },
        modifier = Modifier.fillMaxWidth(),
    )
}
