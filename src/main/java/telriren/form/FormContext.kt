/*
 * Carries the values that the form's inline editors need: page and document ids, display flags,
 * the licence and the form's callbacks. Its table options are built once from three flags, and
 * upload turns onUpload into a no-argument suspend call for one editor.
 */
package telriren.form

import kotlinx.coroutines.CoroutineScope
import telriren.ComponentEvent
import telriren.FieldPosition
import telriren.License
import telriren.Mode
import telriren.Page
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.file.AbstractFileEditor
import telriren.fileEvent
import telriren.table.TableOptions

/** What the form's inline editors share: the page and document, the options and the callbacks. */
class FormContext(
    val page: Page,
    val documentId: String,
    val joyDocId: String,
    val fileId: String,
    val fieldPositionMap: Map<String, FieldPosition>,
    val coroutineScope: CoroutineScope,
    val mode: Mode,
    val maxAllowedSizeMB: Int?,
    val showUnsupportedColumns: Boolean,
    val singleClickRowEdit: Boolean,
    val showRowNumbers: Boolean,
    val licence: License,
    val onUpload: (suspend ComponentEvent<AbstractFileEditor>.() -> List<String>)?,
    val onCapture: (suspend ComponentEvent<AbstractCompStringEditor>.() -> String)?,
    val onFieldChange: ((ComponentEvent<*>) -> Unit)?,
    val onBlur: ((ComponentEvent<*>) -> Unit)?,
    val onFocus: ((ComponentEvent<*>) -> Unit)?,
) {
    /**
     * Built once per context, so each read gives the same instance.
     */
    val tableOptions = TableOptions(showRowNumbers, showUnsupportedColumns, singleClickRowEdit)

    /** Uploads for [editor]'s field through onUpload; null without onUpload. */
    fun upload(editor: ComponentEditor): (suspend () -> List<String>)? = onUpload?.let { upload ->
        suspend {
            // The position id is found by the editor's field id; a field with no position in the
            // map sends an empty id.
            upload(fileEvent(editor, page, documentId, joyDocId, fileId, fieldPositionMap[editor.id]?.id.orEmpty()))
        }
    }
}
