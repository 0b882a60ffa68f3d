package telriren.editors.document

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cinematic.Live
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.Document
import telriren.FieldPosition
import telriren.FormConfig
import telriren.collections.PageCollection
import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.BarcodeEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.components.TextEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor
import telriren.fields.Field
import java.util.UUID

/** Where the form is to scroll: the [scrollIndex]th shown field of the current page. */
data class NavigationTarget(val scrollIndex: Int, val animate: Boolean, val focus: Boolean)

/**
 * Edits a [Document]: its first file's pages, and an editor for each field they place. The
 * document's error, if it has one, is a page position whose field the document doesn't hold.
 */
class DocumentEditor(private val document: Document, val config: FormConfig = FormConfig()) {
    val id: String = document.id
    val identifier: String = document.identifier

    /**
     * Mutable because copyFields adds copies under new ids; with duplicate ids the last field
     * wins.
     */
    private val fieldsById = document.fields.associateBy { it.id }.toMutableMap()
    /**
     * One editor per field id, made on first use and kept for the editor's life.
     */
    private val editors = mutableMapOf<String, ComponentEditor>()
    /**
     * Kept so that collection editors made later get the current setting.
     */
    private var includeCollections = false

    /**
     * Only the first file's pages are edited; with no file there are none.
     */
    val pages = PageCollection(document.files.firstOrNull()?.pages.orEmpty(), copyFields = ::copyFields)

    /**
     * Worked out once, at construction: only the first missing field is named, and later page
     * changes don't update it.
     */
    val error: Live<Error?> = MutableStateFlow(
        pages.state.value.pages.flatMap { page -> page.positions.map { page to it } }
            .firstOrNull { (_, position) -> position.field !in fieldsById }
            ?.let { (page, position) -> Error("Page ${page.id} places field ${position.field}, which the document doesn't hold") }
    )

    private val navigation = MutableStateFlow<NavigationTarget?>(null)
    val navigationTarget: Live<NavigationTarget?> = navigation

    val fields = Fields()

    /**
     * Locks the DocumentEditor, the same lock as editorOf and copyFields.
     */
    inner class Fields {
        /** The editors of the fields that the page places, in position order. */
        fun from(pageId: String): List<ComponentEditor> = synchronized(this@DocumentEditor) {
            // An unknown page gives no editors; positions whose field is missing are skipped, and
            // a field placed twice gets one editor.
            pages.state.value.pages.firstOrNull { it.id == pageId }?.positions.orEmpty()
                .mapNotNull { fieldsById[it.field] }.distinct().map { editorOf(it) }
        }
    }

    var isInitialized = false
        private set

    /** Makes the editors of every field. */
    fun init() {
        // Repeated calls make nothing new, since editorOf reuses existing editors.
        fieldsById.values.toList().forEach { editorOf(it) }
        isInitialized = true
    }

    /** The document with the pages and the field values as edited so far. */
    fun toDocument(): Document = synchronized(this) {
        // Other files keep their pages as given.
        val files = document.files.mapIndexed { i, file -> if (i == 0) file.copy(pages = pages.state.value.pages) else file }
        // Fields without an editor keep their original value; copies made by copyFields are
        // included.
        document.copy(files = files, fields = fieldsById.values.map { editors[it.id]?.component ?: it })
    }

    /**
     * Goes to a page, by "pageId", or to a field on it, by "pageId/positionId": then the form
     * scrolls to the field, animated when [animate], and focuses it when [focus].
     */
    fun goto(path: String, animate: Boolean = false, focus: Boolean = false) {
        // A path without '/' is taken whole as the page id.
        val pageId = path.substringBefore('/')
        // An unknown page leaves the form where it is.
        val page = pages.state.value.pages.firstOrNull { it.id == pageId } ?: return
        // The page switch happens even when no position matches, which is how "pageId" alone
        // works.
        pages.navigate(page)
        val position = page.positions.firstOrNull { it.id == path.substringAfter('/', "") } ?: return
        // Counts shown fields only: with A hidden, then B and C, C's index is 1.
        val index = fields.from(page.id).filter { !it.hidden.value }.indexOfFirst { it.id == position.field }
        // A hidden field, or one missing from the page, sets no target.
        if (index >= 0) navigation.value = NavigationTarget(index, animate, focus)
    }

    fun clearNavigationTarget() {
        // Until cleared, the same target stays set.
        navigation.value = null
    }

    /** Whether collection fields are validated, as a licence that claims them allows. */
    fun setIncludeCollectionFieldsInValidation(include: Boolean) = synchronized(this) {
        includeCollections = include
        // Each collection editor revalidates on the change.
        editors.values.filterIsInstance<CollectionEditor>().forEach { it.includeInValidation = include }
    }

    /**
     * The lock is reentrant, so from and copyFields can call this while holding it.
     */
    private fun editorOf(field: Field): ComponentEditor = synchronized(this) {
        // The field's type is read only when its editor is first made; dropdown and unknown fields
        // get the plain one.
        editors.getOrPut(field.id) {
            when (field.type) {
                Field.Type.text -> TextEditor(field)
                Field.Type.barcode -> BarcodeEditor(field)
                Field.Type.signature -> SignatureEditor(field)
                Field.Type.image -> ImageEditor(field)
                Field.Type.table -> TableEditor(field)
                Field.Type.collection -> CollectionEditor(field).apply { includeInValidation = includeCollections }
                Field.Type.chart -> ChartEditor(field)
                else -> ComponentEditor(field)
            }
        }
    }

    /** Points each position at a copy of its field, holding the field's value as edited so far. */
    private fun copyFields(positions: List<FieldPosition>): List<FieldPosition> = synchronized(this) {
        positions.map { position ->
            val field = fieldsById[position.field] ?: return@map position
            // The copy takes the edited value, and a fresh id so that the original stays in place.
            val copy = editorOf(field).component.copy(id = UUID.randomUUID().toString())
            fieldsById[copy.id] = copy
            position.copy(field = copy.id)
        }
    }
}

/**
 * A document or config that is not equal to the last makes a new editor that starts from the
 * document, without the earlier edits.
 */
@Composable
fun rememberDocumentEditor(document: Document, config: FormConfig = FormConfig()): DocumentEditor =
    remember(document, config) { DocumentEditor(document, config) }
