/*
 * Compose UI tests that build a form from a DocumentEditor over the single page "p1" and check
 * labels, tooltips, decorators, barcode scanning and modifier placement. Each test sets content
 * through the compose rule, finds nodes by test tag or text, and then asserts on semantics, layout
 * bounds or the editor's document. Tests that pass `on` into a FormConfig event slot can then
 * assert which field events fired and in what order.
 */
package telriren

import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.width
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.ComponentEvent.FieldEvent
import telriren.FormConfig.Events
import telriren.barcode.JoyBarcodeComponent
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.Origin
import telriren.text.JoyTextComponent
import telriren.editors.document.DocumentEditor
import telriren.fields.Field
import telriren.fields.Field.Type.barcode
import telriren.tooltip.ToolTip

class TextFieldTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit 4 makes a new instance for each test, so this list starts empty in each test and needs
     * no clearing.
     */
    private val events = mutableListOf<FieldEvent<*>>()
    /**
     * Events that are not field events are dropped, so `events` holds only FieldEvent entries.
     */
    private val on: (ComponentEvent<*>) -> Unit = { if (it is FieldEvent<*>) events += it }

    private fun editor(vararg fields: Field) = DocumentEditor(document("p1" to fields.toList()))

    /**
     * Runs the node's GetTextLayoutResult action, which appends results to the list; single()
     * fails unless exactly one result comes back.
     */
    private fun style(tag: String) = mutableListOf<TextLayoutResult>().also {
        rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
    }.single().layoutInput.style

    @Test
    fun labelShowsTitleRequiredMarkValidityAndTip() {
        val tip = ToolTip("Tip title", "Tip text")
        val disabled = Field("c", Field.Type.text, "C", disabled = true)
        rule.setContent { Form(editor(text("a", required = true).copy(tip = tip), text("b"), disabled)) }
        // The tag encodes the required mark and validity: an empty required field starts invalid,
        // and its label is bold and uses the light scheme's error colour.
        val invalid = "comp-label-a-comp-required-inValid"
        rule.onNodeWithTag(invalid).assertTextEquals("Title a *")
        assertEquals(FontWeight.Bold, style(invalid).fontWeight)
        assertEquals(lightColorScheme().error, style(invalid).color)
        rule.onNodeWithTag("comp-label-b").assertTextEquals("Title b")
        // A disabled field has no set-text action, so it cannot be edited.
        rule.onNodeWithTag("comp-input-c").assert(!hasSetTextAction())
        rule.onNodeWithTag("comp-input-a").performTextInput("x")
        // Typing "x" makes field "a" valid, so the same label is now found under the valid tag and
        // is no longer bold.
        rule.onNodeWithTag("comp-label-a-comp-required-valid").assertTextEquals("Title a *")
        assertNotEquals(FontWeight.Bold, style("comp-label-a-comp-required-valid").fontWeight)
        rule.onNodeWithTag("comp-tip-a").performClick()
        rule.onNodeWithTag("comp-tip-title-a").assertTextEquals("Tip title")
        rule.onNodeWithTag("comp-tip-description-a").assertTextEquals("Tip text")
    }

    @Test
    fun decoratorsSitBesideOrUnderTheTitleAndCollapsePastTheLimit() {
        val d1 = Decorator("D1", "one")
        val fields = editor(Field("a", Field.Type.text, "A", decorators = listOf(d1)), Field("b", Field.Type.text, "B", decorators = listOf(d1, Decorator("D2", "two"))))
        var width by mutableStateOf(600.dp)
        // With DecoratorConfig(1), field "b"'s two decorators sit behind "decorator-menu-b", while
        // field "a"'s single decorator shows directly.
        val config = FormConfig(events = Events(onFocus = on), display = FormConfig.Display(decorators = DecoratorConfig(1)))
        rule.setContent { Form(fields, config, modifier = Modifier.width(width)) }
        // True when the decorator's top is above the label's bottom, meaning it shares the title
        // row; at 110dp it wraps under the title instead.
        fun beside() = rule.onNodeWithText("D1").getBoundsInRoot().top < rule.onNodeWithTag("comp-label-a").getBoundsInRoot().bottom
        assertTrue(beside())
        width = 110.dp
        // Lets the width change recompose and lay out again before bounds are read.
        rule.waitForIdle()
        assertTrue(!beside())
        rule.onNodeWithText("D1").performClick()
        rule.onNodeWithTag("decorator-menu-b").performClick()
        rule.onNodeWithText("D2").performClick()
        // Each click sends the decorator's second argument as target and "pos-" plus the field id
        // as position.
        assertEquals(listOf("one" to "pos-a", "two" to "pos-b"), events.map { it.target to it.fieldPositionId })
    }

    @Test
    fun scanStoresTheCapturedValueAsAChange() {
        val editor = editor(Field("c", barcode, "C"))
        // onCapture supplies the scanned value; onChange should then receive exactly one
        // "field.update" event.
        rule.setContent { Form(editor, FormConfig(events = Events(onCapture = { "SCANNED" }, onChange = on))) }
        rule.onNodeWithTag("barcode-scan-c").performClick()
        rule.onNodeWithTag("comp-input-c").assertTextEquals("SCANNED")
        assertEquals("SCANNED", editor.toDocument().fields[0].value)
        assertEquals(listOf("field.update"), events.map { it.target })
    }

    @Test
    fun noScanButtonWithoutOnCaptureOrWhenDisabled() {
        // The config is kept in state so that swapping in FormConfig(), which has no onCapture,
        // recomposes the form and removes the scan button.
        var config by mutableStateOf(FormConfig(events = Events(onCapture = { "" })))
        val editor = editor(Field("c", barcode, "C"), Field("d", barcode, "D", disabled = true))
        rule.setContent { Form(editor, config) }
        rule.onNodeWithTag("barcode-scan-c").assertExists()
        rule.onNodeWithTag("barcode-scan-d").assertDoesNotExist()
        config = FormConfig()
        rule.onNodeWithTag("barcode-scan-c").assertDoesNotExist()
    }

    @Test
    fun aCallersModifierGoesOnTheTextAndBarcodeFieldOnce() {
        // Casts the editors of page "p1", which keep the order of the fields passed in.
        val fields = editor(text("a"), Field("c", barcode, "C")).fields.from("p1").map { it as AbstractCompStringEditor }
        rule.setContent {
            JoyTextComponent(fields[0], Modifier.testTag("text"), true, 1, Origin.User, 1, Mode.fill, {}, DecoratorConfig(1))
            JoyBarcodeComponent(
                fields[1], Modifier.testTag("barcode"), true, Page("p1", "P1", emptyList()), "doc", "doc-identifier", "file",
                "pos-c", Origin.User, 1, Mode.fill, 1, onSignal = {}, decoratorConfig = DecoratorConfig(1),
            )
        }
        // Exactly one node per tag shows the caller's modifier is applied once; applying it to
        // both an outer and an inner node would give two.
        assertEquals(1, rule.onAllNodesWithTag("text").fetchSemanticsNodes().size)
        assertEquals(1, rule.onAllNodesWithTag("barcode").fetchSemanticsNodes().size)
    }
}
