/*
 * Tests inline display. Opening a table, signature, image or chart replaces the field list, and
 * closing it restores the list and sends a blur. Also checks that goto either opens a table inline
 * or scrolls to a text field and focuses it, clearing the navigation target once it is handled.
 * Blurs are recorded as "editor id target".
 */
package telriren

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import telriren.editors.document.DocumentEditor
import telriren.fields.Field
import telriren.fields.chart.Line
import telriren.fields.table.Row
import telriren.fields.table.TextColumn

class InlineFieldsTest {
    @get:Rule
    val rule = createComposeRule()

    private val blurs = mutableListOf<String>()

    private fun waitFor(tag: String, count: Int = 1) = rule.waitUntil(5000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().size >= count }

    /**
     * Each form waits for its scrollable list before returning, so every test starts with its
     * fields shown.
     */
    private fun form(vararg pages: Pair<String, List<Field>>) = DocumentEditor(document(*pages)).also { editor ->
        val events = FormConfig.Events(onBlur = { e -> (e as? ComponentEvent.FieldEvent<*>)?.let { blurs += "${it.componentEditor.id} ${it.target}" } })
        rule.setContent { Form(editor, FormConfig(events = events, display = FormConfig.Display(inlineFields = true))) }
        waitFor("scrollable-component")
    }

    private fun table(id: String) = Field(id, Field.Type.table, "Table", listOf(Row("r1", mapOf("c" to "a1")), Row("r2", mapOf("c" to "b1"))), columns = listOf(TextColumn("c", "C")))

    @Test
    fun tableOpensInPlaceOfTheListAndItsFilterDialogFiltersRows() {
        form("p1" to listOf(text("a"), table("t")))
        rule.onNodeWithTag("t-view").performClick()
        rule.onNodeWithTag("inline-t").assertExists()
        // Opening inline removes the other fields from the tree.
        rule.onNodeWithTag("comp-input-a").assertDoesNotExist()
        rule.onNodeWithTag("inline-filters").performClick()
        rule.onNodeWithTag("filter-column-c").performClick()
        // The filter's text field is looked up inside the dialog, so the table's own inputs cannot
        // match.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("b")
        // Filtering for b leaves only the b1 row, now at index 0.
        rule.onNodeWithTag("t-row-0").assertExists()
        rule.onNodeWithTag("t-row-1").assertDoesNotExist()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithTag("t-large-close").performClick()
        rule.onNodeWithTag("comp-input-a").assertExists()
        // Only closing the table sends a blur; the filter dialog sends none.
        assertEquals(listOf("t field.blur"), blurs)
        rule.onNodeWithTag("t-view").performClick()
        // Reopening the table shows both rows again, so the filter does not persist past a close.
        waitFor("t-row-1")
    }

    @Test
    fun signatureImageAndChartOpenInlineCloseWithBlurAndPageSwitchCloses() {
        val chart = Field("c", Field.Type.chart, "Chart", listOf(Line("l", "L")))
        val editor = form("p1" to listOf(Field("s", Field.Type.signature), Field("i", Field.Type.image), chart), "p2" to listOf(text("b")))
        // Each pair is an open tag and the tag that closes its view; open[0] is the field id,
        // which names the inline container.
        listOf("s-sign" to "s-capture-cancel", "i-open" to "inline-close", "c-open" to "inline-close").forEach { (open, close) ->
            rule.onNodeWithTag(open).performClick()
            rule.onNodeWithTag("inline-${open[0]}").assertExists()
            rule.onNodeWithTag(close).performClick()
            rule.onNodeWithTag("inline-${open[0]}").assertDoesNotExist()
        }
        assertEquals(listOf("s field.blur", "i field.blur", "c field.blur"), blurs)
        rule.onNodeWithTag("c-open").performClick()
        // Switching pages while the chart is open closes it, so returning to p1 shows the list
        // with its open button.
        rule.runOnIdle { editor.goto("p2") }
        rule.runOnIdle { editor.goto("p1") }
        waitFor("c-open")
    }

    @Test
    fun gotoOpensATableInlineOrScrollsToAndFocusesAField() {
        val editor = form("p1" to (1..12).map { text("x$it") }, "p2" to listOf(text("a"), table("t")))
        // The target is on another page, so goto switches to it and opens the table inline.
        rule.runOnIdle { editor.goto("p2/pos-t") }
        waitFor("inline-t")
        // navigationTarget is cleared once the navigation has been carried out.
        assertNull(editor.navigationTarget.value)
        // x12 sits far down a twelve-field list; focus = true makes goto scroll to it and give its
        // input focus.
        rule.runOnIdle { editor.goto("p1/pos-x12", focus = true) }
        rule.waitUntil(5000) { rule.onAllNodes(hasTestTag("comp-input-x12") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("comp-input-x12").assertIsDisplayed()
        assertNull(editor.navigationTarget.value)
    }
}
