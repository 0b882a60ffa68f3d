/*
 * Checks the focus, change and blur events a form sends as text fields are edited and left, and
 * that readonly mode sends none. Each form records its field events into one shared list, in
 * order, and drops any other kind of event.
 */
package telriren

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent.FieldEvent
import telriren.editors.document.DocumentEditor
import telriren.fields.Field

class FieldEventsTest {
    @get:Rule
    val rule = createComposeRule()

    private val events = mutableListOf<FieldEvent<*>>()

    private fun form(mode: Mode, vararg fields: Field) = DocumentEditor(document("p1" to fields.toList())).also { editor ->
        val on: (ComponentEvent<*>) -> Unit = { if (it is FieldEvent<*>) events += it }
        rule.setContent { Form(editor, FormConfig(mode, events = FormConfig.Events(onBlur = on, onFocus = on, onChange = on))) }
    }

    private fun targets() = events.map { it.target to it.fieldPositionId }

    @Test
    fun editFocusAndBlurSendFieldEvents() {
        val editor = form(Mode.fill, text("a"), text("b"))
        rule.onNodeWithTag("comp-input-a").performTextInput("hi")
        rule.onNodeWithTag("comp-input-b").performClick()
        rule.waitForIdle()
        assertEquals("hi", editor.toDocument().fields.first { it.id == "a" }.value)
        // Typing first focuses a and then updates it; clicking b blurs a before focusing b.
        assertEquals(listOf("field.focus" to "pos-a", "field.update" to "pos-a", "field.blur" to "pos-a", "field.focus" to "pos-b"), targets())
    }

    @Test
    fun readonlyTakesNoInputAndSendsNothing() {
        form(Mode.readonly, text("a"), text("b"))
        // Readonly inputs lack a set-text action, and clicking them must emit no focus event.
        rule.onNodeWithTag("comp-input-a").assert(!hasSetTextAction()).performClick()
        rule.onNodeWithTag("comp-input-b").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Any>(), events)
    }
}
