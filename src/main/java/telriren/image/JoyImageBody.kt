/*
 * Shows a file field's images in a wrapping row, with a Remove button under each image unless the
 * field is read-only, and an Upload button after them when an upload function is given. The files
 * are read as live state from the editor, so the row redraws after editor.remove or editor.add
 * changes them. Each editor result is sent out as a Change signal.
 */
package telriren.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.rememberLive
import kotlinx.coroutines.launch
import telriren.Signal
import telriren.editors.file.AbstractFileEditor

/** A file field's images, each removable (reported to [onRemove]), and Upload, which adds the urls that [upload] returns. */
@Composable
fun JoyImageBody(
    editor: AbstractFileEditor,
    readOnly: Boolean,
    maxAllowedSizeMB: Int?,
    upload: (suspend () -> List<String>)?,
    onSignal: (Signal<List<String>>) -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    val files = rememberLive(editor.state).files
    val scope = rememberCoroutineScope()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each image is keyed by its url, so a removed image's slot is not reused for the image
        // that follows it.
        files.forEach { url ->
            key(url) { Column {
                // The first 20 characters of the url serve as the image's description, and
                // maxAllowedSizeMB is passed on unchanged.
                Image(url, url.take(20), Modifier.size(96.dp), maxAllowedSizeMB)
                // The value that editor.remove returns is what gets signalled, and onRemove runs
                // only after the signal. Every image's button shares the same test tag.
                if (!readOnly) TextButton(onClick = { onSignal(Signal.Change(editor.remove(url))); onRemove?.invoke() }, modifier = Modifier.testTag("${editor.id}-remove")) {
                    Text("Remove")
                }
            } }
        }
    }
    if (!readOnly && upload != null) {
        // The upload runs in this composable's coroutine scope, so it is cancelled if the body
        // leaves composition. If upload throws, add is never reached and nothing is signalled.
        Button(onClick = { scope.launch { onSignal(Signal.Change(editor.add(upload()))) } }, modifier = Modifier.testTag("${editor.id}-upload")) {
            Text("Upload")
        }
    }
}
