package telriren.fields.table

import telriren.fields.Field
import telriren.utils.Option

/** A table column; its [type] says how its cells show and edit (text, dropdown or image). */
open class Column(val id: String, val title: String, val type: Field.Type, val hidden: Boolean = false) {
    /**
     * Columns of other types are offered in the filter dialog only with showUnsupportedColumns.
     */
    val isSupported: Boolean get() = type in setOf(Field.Type.text, Field.Type.dropdown, Field.Type.image)
}

/**
 * A text column; its type is fixed as text.
 */
class TextColumn(id: String, title: String, hidden: Boolean = false) : Column(id, title, Field.Type.text, hidden)

/**
 * A dropdown column, whose cells pick from options.
 */
class DropdownColumn(id: String, title: String, val options: List<Option>, hidden: Boolean = false) :
    Column(id, title, Field.Type.dropdown, hidden)

/** A table row: cell values by column id (a String for text and dropdown cells, urls for images). */
data class Row(val id: String, val cells: Map<String, Any?> = emptyMap())
