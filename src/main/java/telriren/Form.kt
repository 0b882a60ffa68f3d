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

/**
 * Unpacks a FormConfig into the full Form overload, so defaults come from the editor's own config
 * unless a caller passes another.
 */
@Composable
fun Form(
    editor: DocumentEditor,
    config: FormConfig = editor.config,
    navigation: @Composable (PageCollection, PageCollectionState) -> Unit = { navigator, state ->
        if (config.navigation) {
            // Built only when config.navigation is true; a custom navigation lambda replaces this
            // whole block, config check included.
            DefaultPageCollectionNavigation(
                state = state,
                enableDuplicates = config.pages.enableDuplicates,
                enableDeletes = config.pages.enableDeletes,
                onClick = { id ->
                    state.currentPageId = id
                },
                pages = { pages ->
                    navigator.Items(pages)
                },
                modifier = Modifier.fillMaxWidth()
            )
            // Sits under the navigation bar and is skipped along with it.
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
        // Only a non-null page id triggers navigation; clearing it to null leaves the editor on
        // whatever page it is showing. The effect restarts when the editor instance changes too,
        // so a new editor is sent to the configured page.
        config.pages.currentPageId?.let { editor.goto(it) }
    }
    // A null config license falls back to the bundled Secrets.LICENSE.
    Form(
        editor = editor,
        mode = config.mode,
        onUpload = config.events.onUpload,
        onCapture = config.events.onCapture,
        onBlur = config.events.onBlur,
        onFocus = config.events.onFocus,
        license = config.license ?: Secrets.LICENSE,
        enableDuplicates = config.pages.enableDuplicates,
        enableDeletes = config.pages.enableDeletes,
        singleClickRowEdit = config.display.singleClickRowEdit,
        onChange = config.events.onChange,
        navigation = navigation,
        error = error,
        showUnsupportedFields = config.display.showUnsupportedFields,
        showUnsupportedColumns = config.display.showUnsupportedColumns,
        showRowNumbers = config.display.showRowNumbers,
        modifier = modifier,
        arrangement = arrangement,
        contentPadding = contentPadding,
        inlineFields = config.display.inlineFields,
        decorators = config.display.decorators,
    )
}
