/*
 * Picks a fixed column width for each field type; unlisted types get 100.dp.
 */
package telriren.table

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.fields.Field

internal fun colWidth(type: Field.Type, preview: Boolean): Dp =
  when (type) {
    Field.Type.text -> 150.dp
    Field.Type.dropdown -> 200.dp
    // Preview halves image width.
    Field.Type.image -> if (preview) 100.dp else 200.dp
    else -> 100.dp
  }
