/*
 * Renders a filter date input by handing the value, format, time zone, id and change callback to
 * RawDateTimeField and supplying its own content slot. RawDateTimeField passes back the display
 * text, an interaction source and a click callback. The text and interaction source go to a
 * read-only outlined text field, and the callback drives the trailing picker button. Clearing
 * skips the picker and reports null straight through onChange.
 */
package telriren.components.filter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.date.RawDateTimeField
import kotlinx.datetime.TimeZone

/**
 * Date field for filters, built on [RawDateTimeField].
 *
 * Shows the formatted date in a read-only outlined text field with a
 * trailing button that opens the picker, or clears the value once set.
 */
@Composable
internal fun JoyFilterDateField(
    value: Long?,
    format: String?,
    timeZone: TimeZone,
    id: String,
    onChange: (Long?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // RawDateTimeField's trailing slot is left empty, so both buttons are drawn inside content and
    // aligned to its end edge. A blank display text is replaced by the "-Select date-" placeholder
    // and tinted with the outline color. The field's shape keeps extraSmall corners at the start
    // but takes extraLarge corners at the end, where the button sits.
    RawDateTimeField(
        value = value,
        format = format,
        timeZone = timeZone,
        id = id,
        onChange = onChange,
        modifier = modifier.fillMaxWidth(),
        trailingContent = { },
        content = { displayText, interactionSource, onClick ->
            val isPlaceholder = displayText.isBlank()
            val textColor = if (isPlaceholder) MaterialTheme.colorScheme.outline
            else LocalContentColor.current
            val buttonShape = MaterialTheme.shapes.extraSmall.copy(
                topEnd = MaterialTheme.shapes.extraLarge.topStart,
                bottomEnd = MaterialTheme.shapes.extraLarge.bottomStart
            )
            OutlinedTextField(
                value = displayText.ifBlank { "-Select date-" },
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium,
                keyboardOptions = KeyboardOptions(showKeyboardOnFocus = false),
                interactionSource = interactionSource,
                shape = buttonShape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textColor,
                    unfocusedTextColor = textColor
                )
            )
            // When a value is set, the trailing button clears the field
            // instead of opening the picker.
            if (value != null && value != 0L) {
                // A value of 0L counts as unset here, so it shows the picker button rather than
                // this one. Pressing this button calls onChange(null) directly and never opens the
                // picker. Padding applied after size leaves a 66dp by 44dp area for the icon out
                // of the 72dp width.
                FilledTonalIconButton(
                    onClick = { onChange(null) },
                    modifier = Modifier
                        .size(72.dp, 44.dp)
                        .padding(end = 6.dp)
                        .align(Alignment.CenterEnd),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Clear,
                        contentDescription = "Clear date",
                        tint = MaterialTheme.colorScheme.outline
                    )
                }
            } else {
                // This button is shown for null or 0L. Its onClick is the callback
                // RawDateTimeField supplied, so opening the picker stays under that component's
                // control. At 96dp it is 24dp wider than the clear button, with the same 6dp end
                // inset.
                FilledTonalIconButton(
                    onClick = onClick,
                    modifier = Modifier
                        .size(96.dp, 44.dp)
                        .padding(end = 6.dp)
                        .align(Alignment.CenterEnd)
                ) {
                    Icon(
                        Icons.Filled.DateRange,
                        contentDescription = "pick a date.",
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    )
}
