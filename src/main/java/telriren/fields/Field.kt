package telriren.fields

import telriren.Decorator
import telriren.fields.table.Column
import telriren.tooltip.ToolTip

/**
 * A field of a document. [value] is a String for text, barcode and signature fields (a signature is
 * an image url), a list of urls for image fields, a list of Rows for tables and collections, and a
 * list of Lines for charts.
 */
data class Field(
    val id: String,
    val type: Type,
    val title: String = "",
    val value: Any? = null,
    val required: Boolean = false,
    val disabled: Boolean = false,
    val hidden: Boolean = false,
    val tip: ToolTip? = null,
    val decorators: List<Decorator>? = null,
    val columns: List<Column> = emptyList(),
) {
    /**
     * dropdown and unknown have no editor of their own and get the plain one; dropdown also types
     * columns.
     */
    enum class Type { text, barcode, signature, image, table, collection, chart, dropdown, unknown }
}
