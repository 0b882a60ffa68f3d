/*
 * Tests table fields, covering the preview and the large view, and deleting, adding and editing
 * rows in both tabular and group views. It also covers stored edits reaching onChange, column
 * filtering and sorting, display options, readonly and disabled tables, and the table editor's
 * rules when driven directly. Fixture rows are named n1, n2 and so on, and their kind alternates
 * by row number. Most UI tests open the large view through form, which returns the field's table
 * editor so cells can be read straight from it. Other tests render a view from a bare TableEditor,
 * with no document.
 */
package telriren

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.TableFieldEditor
import telriren.editors.document.DocumentEditor
import telriren.editors.table.TableEditor
import telriren.fields.Field
import telriren.fields.table.Column as Col
import telriren.fields.table.DropdownColumn
import telriren.fields.table.Row
import telriren.fields.table.TextColumn
import telriren.table.FullGroupView
import telriren.table.FullTabularView
import telriren.table.SortingOption
import telriren.utils.Option

/**
 * A dropdown column whose options are a then b; the filter test indexes them by position.
 */
private val kind = DropdownColumn("kind", "Kind", listOf(Option("a", "A"), Option("b", "B")))

/**
 * Row i gets kind "ab"[i % 2], so r1 gets b, r2 gets a and r3 gets b: odd rows are b and even rows
 * are a.
 */
private fun table(id: String = "t", rows: Int = 3, disabled: Boolean = false, vararg extra: Col) = Field(
    id, Field.Type.table, "Table", (1..rows).map { Row("r$it", mapOf("name" to "n$it", "kind" to "ab"[it % 2].toString())) },
    disabled = disabled, columns = listOf(TextColumn("name", "Name"), kind, *extra),
)

/**
 * Reads one column's cells from the editor's rows in order; a row without that cell gives null.
 */
private fun TableFieldEditor.cells(column: String) = rows.toRows().map { it.cells[column] }

class TableTest {
    @get:Rule
    val rule = createComposeRule()

    private fun form(field: Field, config: FormConfig = FormConfig()): TableFieldEditor {
        val editor = DocumentEditor(document("p" to listOf(field)))
        rule.setContent { Form(editor, config) }
        rule.onNodeWithTag("t-view").performClick()
        return editor.fields.from("p").single() as TableFieldEditor
    }

    // A row takes clicks beside its cells: on its number
    private fun click(row: String, double: Boolean = false) {
        // The point 72 px right of the left edge lands on the row number. Advancing 500 ms lets
        // the double-tap wait run out, so a single click counts as one.
        rule.onNodeWithTag(row).performTouchInput { (centerLeft + Offset(72f, 0f)).let { if (double) doubleClick(it) else click(it) } }
        rule.mainClock.advanceTimeBy(500)
    }

    private fun rowForm(row: String, name: String, viaEditButton: Boolean = false) {
        // Opens the row form either with the edit button, whose tag swaps -row- for -edit-, or by
        // double-clicking the row, then submits the new name.
        if (viaEditButton) rule.onNodeWithTag(row.replace("-row-", "-edit-")).performClick() else click(row, double = true)
        rule.onNodeWithTag("row-form-name").performTextReplacement(name)
        rule.onNodeWithTag("row-form-submit").performClick()
    }

    @Test
    fun previewThenLargeViewAndBack() {
        rule.setContent { Form(DocumentEditor(document("p" to listOf(table(rows = 6))))) }
        // The preview shows the row count and the first five of six rows, so n6 appears only in
        // the large view.
        rule.onNodeWithText("6 rows").assertIsDisplayed()
        rule.onNodeWithText("n5").assertIsDisplayed()
        rule.onNodeWithText("n6").assertDoesNotExist()
        rule.onNodeWithTag("t-view").performClick()
        rule.onNodeWithText("n6").assertExists()
        rule.onNodeWithTag("t-large-close").performClick()
        rule.onNodeWithText("n6").assertDoesNotExist()
        rule.onNodeWithTag("t-preview").assertIsDisplayed()
    }

    @Test
    fun tabularViewDeletesAddsAndEditsRows() {
        // Adds image and chart columns; uploads always return the single URL "u".
        val editor = form(table(rows = 14, extra = arrayOf(Col("pic", "Pic", Field.Type.image), Col("c", "Chart col", Field.Type.chart))),
            FormConfig(events = FormConfig.Events(onUpload = { listOf("u") })))
        rule.onNodeWithText("#").assertExists()
        rule.onAllNodesWithText("Chart col").assertCountEquals(2)
        // Selecting row 0 and then toggling row 2's checkbox selects n1 and n3, which the delete
        // removes.
        click("t-row-0")
        rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag("t-row-2"))).performClick()
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Delete").performClick()
        assertEquals(listOf("n2") + (4..14).map { "n$it" }, editor.cells("name"))
        // Uploading on the first remaining row stores the list that onUpload returned as its image
        // cell.
        rule.onAllNodesWithText("Upload")[0].performClick()
        rule.waitUntil { editor.cells("pic")[0] == listOf("u") }
        rule.onNodeWithText("+").performClick()
        // Twelve rows remain after 2 of 14 are deleted, so + adds row index 12, and it is shown on
        // screen.
        rule.onNodeWithTag("t-row-12").assertIsDisplayed()
        rowForm("t-row-12", "zed")
        assertEquals("zed", editor.cells("name").last())
        rule.onNodeWithText("zed").assertExists()
    }

    @Test
    fun storedEditsReachOnChangeWithThePositionId() {
        val changes = mutableListOf<String>()
        val onChange = { e: ComponentEvent<*> -> (e as ComponentEvent.FieldEvent<*>).let { changes += "${it.target} ${it.fieldPositionId}" }; Unit }
        form(table(), FormConfig(events = FormConfig.Events(onChange = onChange)))
        click("t-row-0")
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("+").performClick()
        rowForm("t-row-2", "zed")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("x")
        rule.waitForIdle()
        // The delete, the add, the form submit and typing into a cell each give one update for
        // pos-t.
        assertEquals(List(4) { "field.update pos-t" }, changes)
    }

    @Test
    fun groupViewDeletesAddsAndEditsRows() {
        val editor = TableEditor(table())
        // The group view is rendered straight from the editor, with no form or document around it.
        rule.setContent { FullGroupView(editor, Mode.fill, {}, null) }
        click("t-row-1")
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithContentDescription("Add").performClick()
        // The added row has no name cell yet, so it reads null.
        assertEquals(listOf("n1", "n3", null), editor.cells("name"))
        rowForm("t-row-2", "zed", viaEditButton = true)
        assertEquals(listOf("n1", "n3", "zed"), editor.cells("name"))
        rule.onNodeWithText("zed").assertExists()
    }

    @Test
    fun filterAndSortByTheSelectedColumn() {
        rule.setContent { FullTabularView(TableEditor(table(rows = 4)), Mode.fill, {}, null) }
        rule.onNodeWithTag("t-column-name").performClick()
        // The picker is a clickable node with empty text that takes no text input, which keeps the
        // filter field from matching.
        val picker = hasClickAction() and hasText("") and !hasSetTextAction()
        rule.onAllNodes(picker)[0].performClick()
        rule.onNodeWithText("Descending").performClick()
        // Descending order puts n4 above n1 on screen.
        assertTrue(rule.onNodeWithText("n4").getBoundsInRoot().top < rule.onNodeWithText("n1").getBoundsInRoot().top)
        // Filtering by N3 still matches n3, so the filter ignores case.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("N3")
        rule.onNodeWithText("n1").assertDoesNotExist()
        rule.onNodeWithText("n3").assertExists()
        // Selecting another column drops the name filter, so n1 is back.
        rule.onNodeWithTag("t-column-kind").performClick()
        rule.onNodeWithText("n1").assertExists()
        rule.onAllNodes(picker)[0].performClick()
        // The last node reading A is the option in the picker's menu; filtering kind a keeps even
        // rows, so n2 stays and n1 goes.
        rule.onAllNodesWithText("A").onLast().performClick()
        rule.onNodeWithText("n1").assertDoesNotExist()
        rule.onNodeWithText("n2").assertExists()
    }

    @Test
    fun optionsReachTheTable() {
        val display = FormConfig.Display(showRowNumbers = false, showUnsupportedColumns = false, singleClickRowEdit = true)
        // Row numbers and the unsupported chart column are both hidden, and a single click opens
        // the row form.
        form(table(extra = arrayOf(Col("c", "Chart col", Field.Type.chart))), FormConfig(Mode.readonly, display = display))
        rule.onNodeWithText("#").assertDoesNotExist()
        rule.onNodeWithText("Chart col").assertDoesNotExist()
        click("t-row-1")
        // In readonly mode the form still opens and offers Cancel.
        rule.onNodeWithText("Cancel").assertExists()
    }

    @Test
    fun readonlyAndDisabledTablesTakeNoEdits() {
        rule.setContent {
            Column {
                FullTabularView(TableEditor(table("r")), Mode.readonly, {}, null)
                FullTabularView(TableEditor(table("d", disabled = true)), Mode.fill, {}, null)
                FullGroupView(TableEditor(table("g", disabled = true)), Mode.fill, {}, null)
            }
        }
        rule.onNodeWithText("+").assertDoesNotExist()
        rule.onNodeWithContentDescription("Add").assertDoesNotExist()
        // Every checkbox is disabled, and no cell takes text input.
        rule.onAllNodes(isToggleable()).assertAll(isNotEnabled())
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
        click("r-row-0")
        // A click on a readonly row brings up no More menu.
        rule.onNodeWithText("More").assertDoesNotExist()
        for (row in listOf("d-row-0", "g-row-0")) {
            click(row, double = true)
            // The double-click still opens the row form, but with no submit button, so Cancel
            // closes it.
            rule.onNodeWithTag("row-form-submit").assertDoesNotExist()
            rule.onNodeWithText("Cancel").performClick()
        }
    }

    @Test
    fun engineRules() {
        val editor = TableEditor(table())
        // Selecting r3 twice toggles it back off, so only r1 is duplicated, and the copy goes
        // right after it.
        editor.rows.select("r1"); editor.rows.select("r3"); editor.rows.select("r3")
        editor.rows.duplicate()
        assertEquals(listOf("n1", "n1", "n2", "n3"), editor.cells("name"))
        editor.rows.select("r2")
        editor.showRowForm()
        // The form opens on the selected row, r2.
        assertEquals("r2", editor.state.value.form?.id)
        editor.rows.delete()
        editor.hideRowForm()
        // With no row selected after the delete, showing the form starts a new row, which submit
        // appends at the end.
        editor.showRowForm()
        editor.state.value.form!!.value("name", "new")
        editor.submit()
        // component.value holds the stored rows once submit has run.
        assertEquals(listOf("n1", "n1", "n3", "new"), (editor.component.value as List<*>).map { (it as Row).cells["name"] })
        // Applies the selected column's sort and filter to the current rows, then reads each row's
        // name.
        val apply = { editor.columns.state.value.apply(editor.rows.state.value.current).map { it.cells.value["name"] } }
        editor.columns.select(editor.field.columns[0])
        editor.columns.sort(SortingOption.Descending)
        // Names sort as strings, so "new" comes before "n3": its second letter, e, is above 3.
        assertEquals(listOf("new", "n3", "n1", "n1"), apply())
        editor.columns.select(kind)
        editor.columns.filter(kind.options[1])
        // Selecting kind drops the name sort, so rows keep stored order; filtering by b keeps r1,
        // its copy and r3, but not the new row.
        assertEquals(listOf("n1", "n1", "n3"), apply())
        editor.columns.select(kind)
        // Selecting kind again clears its filter, leaving all 4 rows.
        assertEquals(4, apply().size)
    }
}
