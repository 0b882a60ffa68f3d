/*
 * Tests that a form renders only the first page's non-hidden fields, and that a document without
 * pages shows a message instead.
 */
package telriren

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import telriren.editors.document.DocumentEditor

class FormTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTheCurrentPagesVisibleFields() {
        val editor = DocumentEditor(document("p1" to listOf(text("a"), text("b", hidden = true)), "p2" to listOf(text("c"))))
        rule.setContent { Form(editor) }
        rule.onNodeWithTag("comp-input-a").assertIsDisplayed()
        // The hidden field is absent from the tree, not just invisible.
        rule.onNodeWithTag("comp-input-b").assertDoesNotExist()
        // With no page configured, the form opens the first page, so p2's field is absent.
        rule.onNodeWithTag("comp-input-c").assertDoesNotExist()
    }

    @Test
    fun documentWithoutPages() {
        rule.setContent { Form(DocumentEditor(document())) }
        rule.onNodeWithText("No page found in JoyDoc").assertIsDisplayed()
    }
}
