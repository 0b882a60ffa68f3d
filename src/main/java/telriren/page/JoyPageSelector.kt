/*
 * Shows the current page's name as a button that opens a dropdown. The dropdown lists every page,
 * then optional duplicate and delete entries for the current page. The component keeps only the
 * menu's open flag and leaves every page change to the callbacks.
 */
package telriren.page

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import telriren.Page
import telriren.collections.PageCollectionState

/**
 * The current page's name; its menu goes to another page and, as allowed, duplicates the current
 * page, with or without its fields, or deletes it.
 */
@Composable
fun JoyPageSelector(
    collectionState: PageCollectionState,
    showDuplicateAction: Boolean,
    onDuplicate: (page: Page, isDuplicateFields: Boolean) -> Unit,
    onNavigate: (Page) -> Unit,
    enableDeletes: Boolean,
    onDelete: (Page) -> Unit,
) {
    // With no current page nothing is drawn at all.
    val current = collectionState.page ?: return
    var expanded by remember { mutableStateOf(false) }
    // Each entry closes the menu before it runs its action, so the menu is already closed if the
    // action navigates or opens a dialog.
    val item: @Composable (String, () -> Unit) -> Unit = { text, action ->
        DropdownMenuItem(text = { Text(text) }, onClick = {
            expanded = false
            action()
        })
    }
    Box {
        TextButton(onClick = { expanded = true }, modifier = Modifier.testTag("page-selector")) {
            Text(current.name)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = "Pages")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The current page is listed too, and choosing it calls onNavigate with the page
            // already shown.
            collectionState.pages.forEach { page -> item(page.name) { onNavigate(page) } }
            // The divider appears only when at least one action entry follows the page list.
            if (showDuplicateAction || enableDeletes) HorizontalDivider()
            if (showDuplicateAction) {
                // The flag passed to onDuplicate decides whether the fields are copied: false
                // copies the page alone, true copies it with its fields.
                item("Duplicate page") { onDuplicate(current, false) }
                item("Duplicate page with fields") { onDuplicate(current, true) }
            }
            if (enableDeletes) item("Delete page") { onDelete(current) }
        }
    }
}
