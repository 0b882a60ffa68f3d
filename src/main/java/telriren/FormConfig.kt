/*
 * Gathers every option that Form(editor, config) takes into one immutable value, grouped into page
 * actions, event callbacks and display switches. Each group has its own defaults, so a caller
 * overrides only what it names.
 */
package telriren

import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.file.AbstractFileEditor

/** Everything Form(editor, config) needs; the defaults are the deprecated Form's. */
data class FormConfig(
    val mode: Mode = Mode.fill,
    val license: String? = null,
    val navigation: Boolean = true,
    val pages: Pages = Pages(),
    val events: Events = Events(),
    val display: Display = Display(),
) {
    data class Pages(
        val enableDuplicates: Boolean = false,
        val enableDeletes: Boolean = false,
        val currentPageId: String? = null,
    )

    /**
     * onUpload and onCapture are suspend lambdas with the event as receiver, so they can wait for
     * a result. The string that onCapture returns becomes the field's value.
     */
    data class Events(
        val onUpload: (suspend ComponentEvent<AbstractFileEditor>.() -> List<String>)? = null,
        val onCapture: (suspend ComponentEvent<AbstractCompStringEditor>.() -> String)? = null,
        val onBlur: ((ComponentEvent<*>) -> Unit)? = null,
        val onFocus: ((ComponentEvent<*>) -> Unit)? = null,
        val onChange: ((ComponentEvent<*>) -> Unit)? = null,
    )

    data class Display(
        val singleClickRowEdit: Boolean = false,
        val showUnsupportedFields: Boolean = false,
        val showUnsupportedColumns: Boolean = true,
        val showRowNumbers: Boolean = true,
        val inlineFields: Boolean = false,
        val decorators: DecoratorConfig = DecoratorConfig.default,
    )
}
