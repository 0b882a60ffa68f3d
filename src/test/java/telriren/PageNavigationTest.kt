/*
 * Tests the page selector menu: switching pages, duplicating with and without fields, deleting,
 * readonly hiding, and the deprecated callback. Each test builds a fresh editor with p1, which
 * holds field a valued A, and p2, which holds field b. Every event is recorded in order and
 * compared as page events.
 */
package telriren

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent.PageEvent.*
import telriren.editors.document.DocumentEditor

class PageNavigationTest {
    @get:Rule
    val rule = createComposeRule()

    private val events = mutableListOf<ComponentEvent<*>>()
    private val editor = DocumentEditor(document("p1" to listOf(text("a", "A")), "p2" to listOf(text("b"))))

    private fun pages() = editor.toDocument().files[0].pages

    private fun form(mode: Mode = Mode.fill) = rule.setContent {
        Form(editor, FormConfig(mode, pages = FormConfig.Pages(true, true), events = FormConfig.Events(onBlur = { events += it }, onFocus = { events += it }, onChange = { events += it })))
    }

    /**
     * Opens the selector and clicks the item inside its popup, so nodes with the same text
     * elsewhere cannot match, then waits for idle.
     */
    private fun menu(item: String) {
        rule.onNodeWithTag("page-selector").performClick()
        rule.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
        rule.waitForIdle()
    }

    @Test
    fun pickingAPageBlursTheOldAndFocusesTheNew() {
        form()
        val (p1, p2) = pages()
        menu("Page p2")
        rule.onNodeWithTag("comp-input-b").assertExists()
        // PageFocus(p1) comes from the first render; switching blurs the old page before focusing
        // the new one.
        assertEquals(listOf(PageFocus(p1), PageBlur(p1), PageFocus(p2)), events)
    }

    @Test
    fun duplicatingPutsTheCopyAfterThePage() {
        form()
        menu("Duplicate page")
        menu("Duplicate page with fields")
        // Each copy goes right after p1, so the later, plain copy sits before the first copy,
        // which carries fields.
        val (p1, withFields, plain, p2) = pages()
        assertEquals(listOf("p1", "p2"), listOf(p1.id, p2.id))
        assertEquals(listOf("a"), plain.positions.map { it.field })
        // Duplicating with fields gives the copied field a new id but keeps its value.
        val copy = editor.toDocument().fields.single { it.id == withFields.positions.single().field }
        assertNotEquals("a", copy.id)
        assertEquals("A", copy.value)
        // Each duplication sends PageCreate for the source page and no focus change.
        assertEquals(listOf(PageFocus(p1), PageCreate(p1), PageCreate(p1)), events)
    }

    @Test
    fun deleteSendsPageDeleteOnlyWhenThePageGoes() {
        form()
        val (p1, p2) = pages()
        menu("Delete page")
        // The first delete removes p1 and moves to p2; the second, on the only page left, sends
        // nothing and keeps p2.
        menu("Delete page")
        assertEquals(listOf(p2), pages())
        assertEquals(listOf(PageFocus(p1), PageDelete(p1), PageBlur(p1), PageFocus(p2)), events)
    }

    @Test
    fun readonlyHidesDuplicateAndDelete() {
        form(Mode.readonly)
        rule.onNodeWithTag("page-selector").performClick()
        rule.onNode(hasText("Page p2") and hasAnyAncestor(isPopup())).assertExists()
        rule.onNodeWithText("Duplicate page").assertDoesNotExist()
        rule.onNodeWithText("Delete page").assertDoesNotExist()
    }

    @Suppress("DEPRECATION")
    @Test
    fun deprecatedFormReportsTheAddedPageAndItsIndex() {
        rule.setContent { Form(editor, isPageDuplicateEnabled = true, isPageDeleteEnabled = true, onFieldChange = { events += it }) }
        menu("Duplicate page")
        val (p1, copy) = pages()
        menu("Delete page")
        // The deprecated callback also gets PageAdd with the copy and its index 1, and no focus
        // events.
        assertEquals(listOf(PageCreate(p1), PageAdd(copy, 1), PageDelete(p1)), events)
    }
}
