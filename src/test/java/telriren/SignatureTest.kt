/*
 * Tests signature capture: drawing with undo and redo, and saving a PNG data URL. It also covers
 * keeping a stored image on cancel or dismiss, deleting it, the compact layout, and the paths
 * built from points. The form helper opens the capture and returns the field's signature editor,
 * whose state text holds the saved value. Change events are recorded so the updates can be
 * counted.
 */
package telriren

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.document.DocumentEditor
import telriren.editors.signature.SignatureEditor
import telriren.fields.Field
import telriren.signature.SignatureCapture
import telriren.signature.toPath
import java.util.Base64

/**
 * A data URL image that serves as an already stored signature.
 */
private const val PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

class SignatureTest {
    @get:Rule
    val rule = createComposeRule()
    private val events = mutableListOf<ComponentEvent.FieldEvent<*>>()

    private fun form(value: String?): SignatureEditor {
        val editor = DocumentEditor(document("p" to listOf(Field("sig", Field.Type.signature, "Sig", value))))
        rule.setContent { Form(editor, FormConfig(events = FormConfig.Events(onChange = { events += it as ComponentEvent.FieldEvent<*> }))) }
        rule.onNodeWithTag("sig-sign").performClick()
        return editor.fields.from("p").single() as SignatureEditor
    }

    /**
     * One swipe across the centre draws a single stroke, which is one undo step.
     */
    private fun draw() = rule.onNodeWithTag("sig-capture").performTouchInput { swipe(center - Offset(80f, 0f), center + Offset(80f, 20f)) }

    private fun value(editor: SignatureEditor) = editor.state.value.text

    @Test
    fun drawUndoRedoAndSave() {
        val editor = form(null)
        draw()
        rule.onNodeWithText("Undo").assertIsEnabled().performClick()
        // After the one undo, undo is disabled and redo is enabled.
        rule.onNodeWithText("Undo").assertIsNotEnabled()
        rule.onNodeWithText("Redo").assertIsEnabled().performClick()
        rule.onNodeWithText("Undo").assertIsEnabled()
        rule.onNodeWithTag("sig-capture-save").performClick()
        rule.onNodeWithTag("sig-capture").assertDoesNotExist()
        val url = value(editor)
        val png = Image.makeFromEncoded(Base64.getDecoder().decode(url.removePrefix("data:image/png;base64,")))
        val pixels = Bitmap.makeFromImage(png)
        // At least one pixel's colour must differ from 0, proving the stroke reached the saved
        // image.
        assertTrue((0 until png.width).any { x -> (0 until png.height).any { y -> pixels.getColor(x, y) != 0 } })
        assertEquals(listOf("field.update" to "pos-sig"), events.map { it.target to it.fieldPositionId })
    }

    @Test
    fun storedImageCancelDismissDeleteAndSave() {
        val editor = form(PNG)
        // The stored image shows twice before drawing starts.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("image").fetchSemanticsNodes().size == 2 }
        draw()
        // Drawing leaves only one image node showing.
        rule.onAllNodesWithTag("image").assertCountEquals(1)
        rule.onNodeWithTag("sig-capture-cancel").performClick()
        rule.onNodeWithTag("sig-sign").performClick()
        // Clicking near the root's corner, outside the capture, dismisses it without changing the
        // value.
        rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(5f, 5f)) }
        rule.onNodeWithTag("sig-capture").assertDoesNotExist()
        assertEquals(PNG, value(editor))
        rule.onNodeWithTag("sig-sign").performClick()
        rule.onNodeWithTag("sig-capture-save").performClick()
        // Saving without drawing keeps the stored value.
        assertEquals(PNG, value(editor))
        rule.onNodeWithTag("sig-sign").performClick()
        rule.onNodeWithTag("sig-capture-delete").performClick()
        // Index 1 picks the second node labelled Delete; saving afterwards stores an empty string.
        rule.onAllNodesWithText("Delete")[1].performClick()
        rule.onNodeWithTag("sig-capture-save").performClick()
        assertEquals("", value(editor))
        // Across the cancel, the dismiss and the two saves, exactly two updates are sent.
        assertEquals(2, events.size)
    }

    @Test
    fun compactLayoutPutsActionsBesideCanvas() {
        rule.setContent {
            Box(Modifier.height(280.dp)) {
                SignatureCapture(SignatureEditor(Field("s", Field.Type.signature, "Sig")), useDialog = false, onSignal = {}, onCaptured = {}, onCanceled = {})
            }
        }
        val title = rule.onNodeWithText("Sig").getBoundsInRoot()
        val undo = rule.onNodeWithText("Undo").getBoundsInRoot()
        val save = rule.onNodeWithTag("s-capture-save").getBoundsInRoot()
        // In a 280 dp box, undo sits below the title and save starts less than 200 dp below undo.
        assertTrue(undo.top >= title.bottom && save.top - undo.bottom < 200.dp)
    }

    @Test
    fun pathsFromPoints() {
        assertTrue(emptyList<Offset>().toPath().isEmpty)
        // A path through these points spans 40 by 30, from x 0 to 40 and from y 0 to 30.
        assertEquals(Size(40f, 30f), listOf(Offset(0f, 0f), Offset(40f, 10f), Offset(10f, 30f)).toPath().getBounds().size)
    }
}
