/*
 * Tests the loading placeholder shown for a configured start page, a custom error slot, and the
 * error the deprecated form shows by default.
 */
package telriren

import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import telriren.editors.document.DocumentEditor

class FormOptionsTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Its only page places field gone, which the document never defines, so building the form
     * fails with an error naming the page and the field.
     */
    private val broken = DocumentEditor(Document("d", "i", listOf(File("f", listOf(Page("p1", "P", listOf(FieldPosition("x", "gone")))))), emptyList()))

    @Test
    fun showsLoadingUntilTheFieldsComeThenGoesToTheConfiguredPage() {
        val editor = DocumentEditor(document("p1" to listOf(text("a")), "p2" to listOf(text("b"))))
        // Frames wait for the clock, so the configured page shows loading until the clock moves on.
        rule.mainClock.autoAdvance = false
        rule.setContent { Form(editor, FormConfig(pages = FormConfig.Pages(currentPageId = "p2"))) }
        rule.onNodeWithText("Loading fields at Page p2").assertIsDisplayed()
        rule.mainClock.autoAdvance = true
        // Polls because fields load only once frames run; only page p2's field may appear.
        rule.waitUntil { runCatching { rule.onNodeWithTag("comp-input-b").assertIsDisplayed() }.isSuccess }
        rule.onNodeWithTag("comp-input-a").assertDoesNotExist()
    }

    @Test
    fun showsTheErrorContent() {
        rule.setContent { Form(broken, error = { Text("Error: ${it.message}") }) }
        rule.onNodeWithText("Error: Page p1 places field gone", substring = true).assertIsDisplayed()
    }

    @Suppress("DEPRECATION")
    @Test
    fun deprecatedFormShowsTheErrorByDefault() {
        // Even without an error slot, the deprecated overload still shows the message.
        rule.setContent { Form(broken, Mode.fill) }
        rule.onNodeWithText("places field gone", substring = true).assertIsDisplayed()
    }
}
