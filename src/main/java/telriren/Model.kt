package telriren

import telriren.editors.chart.ChartEditor
import telriren.editors.collection.CollectionEditor
import telriren.editors.components.ComponentEditor
import telriren.editors.image.ImageEditor
import telriren.editors.signature.SignatureEditor
import telriren.editors.table.TableEditor
import telriren.events.Target
import telriren.fields.Field

/**
 * The lowercase names are the values as they are used elsewhere.
 */
enum class Mode { fill, readonly }

/** A form document: its files hold the pages, and [fields] holds every field the pages place. */
data class Document(
    val id: String,
    val identifier: String,
    val files: List<File>,
    val fields: List<Field>,
)

data class File(val id: String, val pages: List<Page>)

data class Page(val id: String, val name: String, val positions: List<FieldPosition>)

/** Places the field whose id is [field] on a page. */
data class FieldPosition(val id: String, val field: String, val displayType: String? = null)

/** A labelled chip beside a field's title; clicking it reports [action] as the focus target. */
data class Decorator(val label: String, val action: String? = null)

/** Past [visibleLimitInFields] decorators, a field shows them in one menu. */
data class DecoratorConfig(val visibleLimitInFields: Int) {
    companion object {
        /**
         * By default, up to two decorators show beside a field's title.
         */
        val default = DecoratorConfig(visibleLimitInFields = 2)
    }
}

sealed class Signal<out T>(val value: T) {
    class Change<out T>(value: T) : Signal<T>(value)
    class Focus<out T>(value: T) : Signal<T>(value)
    class Blur<out T>(value: T) : Signal<T>(value)
}

sealed class ComponentEvent<out T> {
    /**
     * fileId may be null, and target defaults to the field-update value.
     */
    data class FieldEvent<out T : ComponentEditor>(
        val componentEditor: T,
        val page: Page,
        val documentId: String,
        val documentIdentifier: String,
        val fileId: String?,
        val target: String = Target.FieldUpdate.value,
        val fieldPositionId: String,
    ) : ComponentEvent<T>()

    sealed class PageEvent : ComponentEvent<Page>() {
        abstract val page: Page

        data class PageCreate(override val page: Page) : PageEvent()
        data class PageDelete(override val page: Page) : PageEvent()
        data class PageFocus(override val page: Page) : PageEvent()
        data class PageBlur(override val page: Page) : PageEvent()
        data class PageAdd(override val page: Page, val index: Int) : PageEvent() {
            companion object {
                /**
                 * The same as calling the constructor.
                 */
                fun create(page: Page, index: Int) = PageAdd(page, index)
            }
        }
    }
}

/** The table field and page that an upload from a table cell is for. */
data class FieldEvent(val field: Field, val page: Page)

/** The field editor that the form shows in place of its field list, if any. */
sealed class InlineOpenable(val fieldId: String?) {
    /** Leaves the open editor as it was before it opened: an open row form is dropped. */
    open fun close() {}

    /**
     * None opens no field, and its close does nothing.
     */
    data object None : InlineOpenable(null)
    class Table(val editor: TableEditor) : InlineOpenable(editor.id) {
        /**
         * Closing a table or a collection hides its row form. Signature, image and chart keep the
         * close that does nothing.
         */
        override fun close() = editor.hideRowForm()
    }
    class Collection(val editor: CollectionEditor) : InlineOpenable(editor.id) {
        override fun close() = editor.hideRowForm()
    }
    class Signature(val editor: SignatureEditor) : InlineOpenable(editor.id)
    class Image(val editor: ImageEditor) : InlineOpenable(editor.id)
    class Chart(val editor: ChartEditor) : InlineOpenable(editor.id)
}
