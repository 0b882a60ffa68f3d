/*
 * Draws an animated filter-and-sort row for the selected column. A text column gets a free-text
 * input, a dropdown column gets a picker over its own options, and any other column gets only the
 * sort picker. Each input passes its changes straight to the matching callback and starts from an
 * empty text or selection.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.RawDropField
import telriren.RawTextField
import telriren.fields.table.DropdownColumn
import telriren.fields.table.TextColumn
import telriren.utils.Option
import telriren.utils.Option2

@Composable
internal fun FilterRow(
  state: ColumnState,
  onFilterText: (String) -> Unit,
  onFilterOption: (Option2?) -> Unit,
  onSort: (SortingOption?) -> Unit
) {
  // The row shows only when state is a SelectedColumn with a non-null column; any other state
  // hides it.
  AnimatedVisibility((state as? ColumnState.SelectedColumn)?.column != null) {
    // Keyed on the column: another column's inputs start empty, as its filters do.
    key((state as? ColumnState.SelectedColumn)?.column?.id) { Row(Modifier.padding(bottom = 8.dp)) {
      // The filter takes .55 of the width, the sort picker the remaining .45.
      when (val col = (state as? ColumnState.SelectedColumn)?.column) {
        is TextColumn -> RawTextField(
          text = "",
          modifier = Modifier.weight(.55f),
          enabled = true,
          singleLine = true,
          onValueChange = onFilterText,
          onDone = {},
        )

        is DropdownColumn -> RawDropField(
          options = col.options,
          selected = emptyList(),
          false,
          false,
          true,
          modifier = Modifier.weight(.55f),
          onSelect = onFilterOption,
          onClear = { onFilterOption(null) }
        )

        else -> {}
      }

      // Every shown column gets this sort picker; clearing it, or any value other than the two
      // labels, sends null to onSort.
      RawDropField(
        options = listOf("Ascending", "Descending").map { Option(it, it) },
        selected = emptyList(),
        false,
        false,
        true,
        modifier = Modifier
          .padding(start = 4.dp)
          .weight(.45f),
        onSelect = { option ->
          when (option.value) {
            "Ascending" -> onSort(SortingOption.Ascending)
            "Descending" -> onSort(SortingOption.Descending)
            else -> onSort(null)
          }
        },
        onClear = { onSort(null) }
      )
    } }
  }

}
