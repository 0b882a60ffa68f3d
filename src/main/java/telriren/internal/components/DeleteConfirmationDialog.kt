/*
 * Asks the user to confirm a delete, naming the field type in its text. Delete calls onDelete,
 * while Cancel and dismissing the dialog both call onDismiss. Neither button hides the dialog
 * itself, so the caller must stop composing it.
 */
package telriren.internal.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun DeleteConfirmationDialog(fieldType: String, onDismiss: () -> Unit, onDelete: () -> Unit, title: String) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text("Are you sure you want to delete this $fieldType?") },
        confirmButton = { TextButton(onClick = onDelete) { Text("Delete") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
