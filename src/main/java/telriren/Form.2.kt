package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import telriren.collections.PageCollection
import telriren.collections.PageCollectionState
import telriren.editors.components.ComponentEditor
import telriren.editors.utils.Submission
import telriren.page.JoyPageSelector

// Page selector composables and accessors for the form's delegated state.

@Composable
private fun PageSelectorFromConfig(
    formConfig: FormConfig,
    navigator: PageCollection,
    collectionState: PageCollectionState,
) {
    // Nothing is drawn when there are no pages, so the selector never shows an empty list or
    // offers actions with nothing to act on.
    if (collectionState.pages.isEmpty()) return
    // Duplicate and delete are disabled while the form is read-only.
    val duplicationAllowed = formConfig.pages.enableDuplicates &&
        formConfig.mode != Mode.readonly
    val deletionAllowed = formConfig.pages.enableDeletes &&
        formConfig.mode != Mode.readonly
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
            navigator.navigate(page)?.let { }
        },
        enableDeletes = deletionAllowed,
        onDelete = { page ->
            if (navigator.delete(page)) {
                // The delete event fires only when the collection reports a successful delete, so
                // a refused delete raises no change event.
                formConfig.events.onChange?.invoke(ComponentEvent.PageEvent.PageDelete(page))
            }
        },
    )
}

/**
 * This mirrors PageSelectorFromConfig but takes loose flags and a callback, so callers without a
 * FormConfig get the same read-only gating and events.
 */
@Composable
private fun PageSelectorFromFlags(
    isPageDuplicateEnabled: Boolean,
    mode: Mode,
    onFieldChange: ((ComponentEvent) -> Unit)?,
    isPageDeleteEnabled: Boolean,
    navigator: PageCollection,
    collectionState: PageCollectionState,
) {
    // An empty page collection renders nothing here as well.
    if (collectionState.pages.isEmpty()) return
    // Read-only mode overrides the duplicate and delete flags, matching the config-based selector.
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
            navigator.navigate(page)?.let { }
        },
        enableDeletes = deletionAllowed,
        onDelete = { page ->
            if (navigator.delete(page)) {
                // The event is reported only after a successful delete; a null callback drops it
                // silently.
                onFieldChange?.invoke(ComponentEvent.PageEvent.PageDelete(page))
            }
        },
    )
}

/**
 * These accessors only rename the value of a MutableState, so reads and writes still go through
 * Compose state and trigger recomposition.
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
