/*
 * Shows a three-dot icon button that opens a menu of the given options; picking one closes the
 * menu and hands that option to the caller. The open state lives only in this composable.
 */
package telriren.dropdown

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import telriren.utils.Option

/** A "More" button whose menu offers [options]; [modifier] goes on the button. */
@Composable
fun MoreDropDown(options: List<Option>, modifier: Modifier = Modifier, onClick: (Option) -> Unit) {
    // Remembered per call site, so the menu starts closed and stays as set across recompositions.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, modifier = modifier) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An empty list still opens, as an empty menu; each item closes the menu before
            // calling onClick.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.label) }, onClick = {
                    expanded = false
                    onClick(option)
                })
            }
        }
    }
}
