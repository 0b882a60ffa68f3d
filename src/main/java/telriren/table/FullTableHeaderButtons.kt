/*
 * Draws the header bar of a large table field editor, with the field's title on the left and a
 * close icon on the right. While the editor's row state holds a selection, a "More" dropdown of
 * row actions slides in beside the close icon. A choice from that dropdown either calls an
 * operation on editor.rows or hands off to the caller's onUpdate callback.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cinematic.rememberLive

import telriren.JoyTitle
import telriren.RawDropField
import telriren.editors.TableFieldEditor
import telriren.utils.Option

@Composable
fun FullTableHeaderButtons(
    editor: TableFieldEditor, onClose: () -> Unit, onUpdate: () -> Unit
) {
    val field = editor.field
    // The row state is read through rememberLive, and its selected value decides below whether the
    // "More" menu is shown.
    val state = rememberLive(editor.rows.state)
    val measurer = rememberTelrirenTextMeasurer()
    val density = LocalDensity.current
    val ratio = if (state.selected is Selection.None) 0.9f else 0.7f
    Box(Modifier.fillMaxWidth().height(60.dp)) {
        JoyTitle(field, modifier = Modifier.padding(bottom = 4.dp).align(Alignment.CenterStart))
        Row(Modifier.align(Alignment.CenterEnd), Arrangement.End, Alignment.CenterVertically) {
            // The menu is shown whenever the selection is anything other than Selection.None, and
            // it animates in and out as that changes.
            AnimatedVisibility(state.selected !is Selection.None) {
                // Room for the "More" label plus the dropdown affordance
                val width = density.toDp(measurer.measure("More").size.width) + 50.dp
                // The width is the measured pixel width of "More" converted to dp, plus 50dp. For
                // example, 60px at density 2 gives 30dp + 50dp = 80dp.
                Box(
                    Modifier.width(width).height(40.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Only "Delete" is offered as an option, and selecting it calls
                    // editor.rows.delete().
                    RawDropField(
                        listOf("Delete").map { Option(it, it, false) },
                        emptyList(),
                        false,
                        false,
                        true,
                        onSelect = {
                            when (it.value) {
                                "Update" -> onUpdate()
                                "Duplicate" -> editor.rows.duplicate()
                                "Delete" -> editor.rows.delete()
                            }
                        }
                    )
                    Text("More", Modifier.padding(start = 8.dp))
                }
            }
            // The test tag is built from the field id, so an id of "price" gives
            // "price-large-close". Clicking the icon calls onClose.
            Icon(
                Icons.Filled.Close, "close", Modifier.testTag(field.id + "-large-close")
                    .clickable(onClick = onClose)
            )
        }
    }
}
