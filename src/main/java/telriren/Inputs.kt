/*
 * Provides the plain inputs that field widgets build on: a title, a text field and a drop-down.
 * Both inputs keep their own remembered value, update it first and then report to the caller, so
 * they show what the user did even when the caller ignores it. That value is seeded once from the
 * parameter, and JoyChartBody forces fresh state with a key.
 */
package telriren

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import telriren.fields.Field
import telriren.utils.Option

@Composable
fun JoyTitle(field: Field, modifier: Modifier = Modifier) {
    Text(field.title, modifier, style = MaterialTheme.typography.titleMedium)
}

/** A text input that keeps what is typed, starting from [text], and reports each change. */
@Composable
fun RawTextField(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit = {},
) {
    // The state is remembered without a key, so a new [text] passed after the first composition is
    // not shown.
    var value by remember { mutableStateOf(text) }
    // The local value is set before onValueChange, so the screen follows the typing whatever the
    // callback does. For example, a typed "-" stays visible even though a number parser rejects
    // it. The Done key calls onDone.
    OutlinedTextField(
        value = value,
        onValueChange = {
            value = it
            onValueChange(it)
        },
        modifier = modifier,
        enabled = enabled,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * A drop-down pick among [options] that keeps its pick, starting from [selected]; with
 * [multiselect] a pick is added or taken away. The clear button drops the pick.
 */
@Composable
fun RawDropField(
    options: List<Option>,
    selected: List<Option>,
    multiselect: Boolean,
    readOnly: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (Option) -> Unit,
    onClear: (() -> Unit)? = null,
) {
    // The pick is seeded once from [selected], like RawTextField's text, so a later [selected] is
    // not picked up.
    var picked by remember { mutableStateOf(selected) }
    var expanded by remember { mutableStateOf(false) }
    // Taps open the menu only when the field is enabled and not read-only, and a disabled
    // drop-down is drawn at half opacity.
    Box(
        modifier
            .heightIn(min = 40.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.extraSmall)
            .clickable(enabled = enabled && !readOnly) { expanded = true },
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Labels are joined with the default ", " separator, for example "OK, Needs fixing".
            Text(picked.joinToString { it.label }, Modifier.weight(1f).padding(start = 8.dp))
            if (picked.isNotEmpty() && onClear != null && enabled && !readOnly) {
                // The button clears the local pick before calling onClear.
                IconButton(onClick = { picked = emptyList(); onClear() }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Clear, contentDescription = "Clear")
                }
            }
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Deleted options are left out of the menu, though a deleted option already picked
            // still shows its label. In multiselect mode a pick toggles by equality: with [A]
            // picked, choosing A gives [] and choosing B gives [A, B]. In single mode the pick is
            // replaced, and the menu closes after every pick.
            options.filterNot { it.deleted }.forEach { option ->
                DropdownMenuItem(text = { Text(option.label) }, onClick = {
                    picked = if (!multiselect) listOf(option) else if (option in picked) picked - option else picked + option
                    expanded = false
                    onSelect(option)
                })
            }
        }
    }
}
