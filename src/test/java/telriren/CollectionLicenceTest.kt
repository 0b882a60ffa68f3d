/*
 * Tests that a licence token's claims are parsed, and that no such token counts as valid. Without
 * a valid licence, collection fields are neither rendered nor validated. Also checks that a
 * collection opens inline through goto and reports its edits. The token is three Base64url parts
 * joined by dots, built in the test from plain JSON. When two forms share one screen, each gets a
 * fixed height so both lay out inside the Column.
 */
package telriren

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import telriren.editors.components.ComponentState
import telriren.editors.document.DocumentEditor
import telriren.fields.Field
import telriren.fields.table.Row
import telriren.fields.table.TextColumn
import telriren.tools.validation.ComponentValid
import java.util.Base64

class CollectionLicenceTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * URL-safe Base64 without padding, the encoding each dot-separated token part uses.
     */
    private fun enc(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    private val token = enc("""{"alg":"RS256"}""") + "." + enc("""{"collectionField":true,"exp":4102444800}""") + "." + enc("sig")

    /**
     * Polls for up to 5000 ms until at least count nodes carry the tag, because fields appear only
     * after loading.
     */
    private fun waitFor(tag: String, count: Int = 1) = rule.waitUntil(5000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().size >= count }

    private fun collection(rows: List<Row> = emptyList()) =
        Field("k", Field.Type.collection, "Coll", rows, required = true, columns = listOf(TextColumn("c", "C")))

    @Test
    fun licenceReadsClaimsButNoTokenIsValid() {
        val licence = License(token)
        // The claims map holds exp as a Long, so the expected value needs the L suffix; an Int
        // would not be equal to it.
        assertEquals(mapOf("collectionField" to true, "exp" to 4102444800L), licence.claims)
        assertFalse(licence.isValid())
        // A middle part that is not valid Base64url yields empty claims instead of throwing.
        assertEquals(emptyMap<String, Any?>(), License("x.@.y").claims)
        assertFalse(License(null).isValid())
    }

    @Test
    fun withoutAValidLicenceACollectionIsUnsupportedAndNotValidated() {
        val shown = DocumentEditor(document("p1" to listOf(collection())))
        val hidden = DocumentEditor(document("p1" to listOf(collection())))
        rule.setContent {
            Column {
                Form(shown, FormConfig(license = token, display = FormConfig.Display(showUnsupportedFields = true)), modifier = Modifier.height(300.dp))
                Form(hidden, FormConfig(license = token), modifier = Modifier.height(300.dp))
            }
        }
        // Both forms must finish loading before anything is checked.
        waitFor("scrollable-component", 2)
        // Only the form with showUnsupportedFields shows the placeholder; neither form renders the
        // collection preview.
        rule.onAllNodesWithText("Unsupported field: collection").assertCountEquals(1)
        rule.onNodeWithTag("k-preview").assertDoesNotExist()
        rule.runOnIdle {
            // The field is required and empty, yet stays ComponentValid in both forms, since the
            // unsupported collection is not validated.
            listOf(shown, hidden).forEach { assertEquals(ComponentValid, (it.fields.from("p1")[0].state.value as ComponentState).validity) }
        }
    }

    @Test
    fun collectionOpensInlineThroughGotoWithItsRowsAndReportsEdits() {
        val events = mutableListOf<ComponentEvent.FieldEvent<*>>()
        // The cast makes the test fail if any non-field event reaches these handlers.
        val on = { e: ComponentEvent<*> -> events += e as ComponentEvent.FieldEvent<*>; Unit }
        val editor = DocumentEditor(document("p1" to listOf(text("a"), collection(listOf(Row("r1", mapOf("c" to "a1")), Row("r2", mapOf("c" to "b1")))))))
        rule.setContent { Form(editor, FormConfig(events = FormConfig.Events(onBlur = on, onChange = on), display = FormConfig.Display(inlineFields = true))) }
        waitFor("scrollable-component")
        // A page/position target opens the collection inline, showing its rows.
        rule.runOnIdle { editor.goto("p1/pos-k") }
        rule.onNodeWithTag("k-row-1").assertExists()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithTag("k-large-close").performClick()
        rule.onNodeWithTag("comp-input-a").assertExists()
        // Adding a row gives exactly one update, and closing the large view gives one blur, both
        // for the collection's position and in that order.
        assertEquals(listOf("field.update pos-k", "field.blur pos-k"), events.map { "${it.target} ${it.fieldPositionId}" })
    }
}
