package telriren.collections

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import cinematic.Live
import cinematic.watchAsState
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.FieldPosition
import telriren.Page
import java.util.UUID

/** The pages in order and the current one; setting [currentPageId] navigates the collection. */
class PageCollectionState internal constructor(
    private val collection: PageCollection,
    val pages: List<Page>,
    currentPageId: String?,
) {
    /**
     * null when no page has currentPageId.
     */
    val page: Page? = pages.firstOrNull { it.id == currentPageId }

    /**
     * The setter doesn't store the id on this object. navigate publishes a new state holding it,
     * and an id that no page has is ignored.
     */
    var currentPageId: String? = currentPageId
        set(value) {
            pages.firstOrNull { it.id == value }?.let { collection.navigate(it) }
        }
}

/**
 * A document's pages. [copyFields] gives a duplicated page's positions copies of their fields.
 */
class PageCollection(
    pages: List<Page>,
    val editable: Boolean? = null,
    private val copyFields: (List<FieldPosition>) -> List<FieldPosition>,
) {
    /**
     * Starts on the first page, or on no page when the list is empty.
     */
    private val live = MutableStateFlow(PageCollectionState(this, pages, pages.firstOrNull()?.id))
    val state: Live<PageCollectionState> = live

    /** Makes [page] the current page; null when the collection doesn't hold it. */
    fun navigate(page: Page): Page? {
        if (live.value.pages.none { it.id == page.id }) return null
        live.value = PageCollectionState(this, live.value.pages, page.id)
        return page
    }

    /**
     * Puts a copy of [page] named [pageName] after it. The copy places the same fields, or copies
     * of them when [isDuplicateFields].
     */
    fun duplicate(page: Page, pageName: String, isDuplicateFields: Boolean): Page {
        // The positions get fresh ids but place the same fields; copyFields receives them with
        // those new ids.
        val positions = page.positions.map { it.copy(id = newId()) }
        val copy = Page(newId(), pageName, if (isDuplicateFields) copyFields(positions) else positions)
        // The copy goes right after page. If page isn't in the collection, indexOfFirst gives -1
        // and the copy goes first.
        val pages = live.value.pages.toMutableList().apply { add(indexOfFirst { it.id == page.id } + 1, copy) }
        // Duplicating doesn't change the current page.
        live.value = PageCollectionState(this, pages, live.value.currentPageId)
        return copy
    }

    /** Deletes [page]; the last page can't be deleted. The page after it becomes current. */
    fun delete(page: Page): Boolean {
        val pages = live.value.pages
        val index = pages.indexOfFirst { it.id == page.id }
        // A page the collection doesn't hold, or the only page left, is not deleted.
        if (index < 0 || pages.size == 1) return false
        val left = pages - pages[index]
        // Deleting the current page makes the page that moves into its index current, or the new
        // last page. For A, B, C with C current, deleting C makes B current.
        val current = live.value.currentPageId.takeIf { it != page.id } ?: left[index.coerceAtMost(left.lastIndex)].id
        live.value = PageCollectionState(this, left, current)
        return true
    }

    /** The pages as a row of tabs; the current one is bold, and a tap navigates to the page. */
    @Composable
    fun Items(pages: List<Page>) {
        // The tabs show the pages passed in, not the state's pages; only the bold mark follows the
        // state.
        val current = state.watchAsState().currentPageId
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            pages.forEach { page ->
                TextButton(onClick = { navigate(page) }) {
                    Text(page.name, fontWeight = if (page.id == current) FontWeight.Bold else null)
                }
            }
        }
    }

    private fun newId() = UUID.randomUUID().toString()
}
