package telriren

import telriren.fields.Field

/** A document whose first file holds [pages]; each page places the given fields, in order. */
fun document(vararg pages: Pair<String, List<Field>>) = Document(
    id = "doc",
    identifier = "doc-identifier",
    files = listOf(File("file", pages.map { (id, fields) -> Page(id, "Page $id", fields.map { FieldPosition("pos-${it.id}", it.id) }) })),
    fields = pages.flatMap { it.second },
)

/**
 * Titles are "Title <id>"; document() places the field at position "pos-<id>".
 */
fun text(id: String, value: String? = null, required: Boolean = false, hidden: Boolean = false) =
    Field(id, Field.Type.text, "Title $id", value, required = required, hidden = hidden)
