/*
 * Tests image fields and chart fields. For images it covers display, upload through onUpload,
 * removal and the size limit. For charts it covers adding, editing and removing points, and the
 * lack of edit controls when a chart is disabled or readonly. Change events reach one shared
 * recorder as "position target" strings, so each test can assert the exact sequence of updates.
 * Waits poll by tag, because images and fields appear only after loading.
 */
package telriren

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.editors.document.DocumentEditor
import telriren.fields.Field
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import java.net.ServerSocket

class ImageChartTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * An inline data URL image, so it displays without any network fetch.
     */
    private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
    private val changes = mutableListOf<String>()
    private val events = FormConfig.Events(onChange = { e -> (e as? ComponentEvent.FieldEvent<*>)?.let { changes += "${it.fieldPositionId} ${it.target}" } })

    private fun waitFor(tag: String, count: Int = 1) = rule.waitUntil(5000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().size >= count }

    private fun DocumentEditor.value(id: String) = toDocument().fields.first { it.id == id }.value

    @Test
    fun imageShowsUploadsAndRemoves() = ServerSocket(0).use { server -> // accepts but never answers: its image stays loading
        val uploads = mutableListOf<String>()
        val slow = "http://127.0.0.1:${server.localPort}/a.png"
        val editor = DocumentEditor(document("p1" to listOf(Field("i", Field.Type.image, value = listOf(png, slow)))))
        // onUpload runs with the event as its receiver and returns the URLs to append to the
        // value; the test then waits for alt text to appear.
        val config = FormConfig(events = events.copy(onUpload = {
            uploads += (this as ComponentEvent.FieldEvent<*>).fieldPositionId
            listOf("file:/nonexistent.png")
        }))
        rule.setContent { Form(editor, config) }
        waitFor("image")
        rule.onNodeWithTag("i-upload").performClick()
        waitFor("image-alt")
        assertEquals(listOf("pos-i"), uploads)
        assertEquals(listOf(png, slow, "file:/nonexistent.png"), editor.value("i"))
        // Removing the first image leaves no node tagged image, while the loading and missing ones
        // stay in the value.
        rule.onAllNodesWithTag("i-remove")[0].performClick()
        rule.onNodeWithTag("image").assertDoesNotExist()
        assertEquals(listOf(slow, "file:/nonexistent.png"), editor.value("i"))
        // The upload and the removal each produce one update.
        assertEquals(listOf("pos-i field.update", "pos-i field.update"), changes)
    }

    @Test
    @Suppress("DEPRECATION")
    fun imageOverMaxAllowedSizeShowsItsAltText() {
        val editor = DocumentEditor(document("p1" to listOf(Field("i", Field.Type.image, value = listOf(png)))))
        // A limit of 0 MB rejects every image, so even the inline one falls back to its alt text.
        rule.setContent { Form(editor, maxAllowedSizeMB = 0) }
        waitFor("image-alt")
        rule.onNodeWithTag("image").assertDoesNotExist()
    }

    /**
     * One line with two points, (0, 1) and (1, 2). The tags below are the line id followed by the
     * action or the axis and point index.
     */
    private fun chart(id: String, disabled: Boolean = false) =
        Field(id, Field.Type.chart, value = listOf(Line("$id-l", "Line", listOf(Point(0f, 1f), Point(1f, 2f)))), disabled = disabled)

    @Test
    fun chartPointsAreAddedChangedAndRemoved() {
        val editor = DocumentEditor(document("p1" to listOf(chart("c"))))
        rule.setContent { Form(editor, FormConfig(events = events)) }
        waitFor("scrollable-component")
        // The added point gets x 2, as the final value shows; its y is then set to 7, and point 0
        // is removed.
        rule.onNodeWithTag("c-l-add").performClick()
        rule.onNodeWithTag("c-l-y-2").performTextReplacement("7")
        rule.onAllNodesWithContentDescription("Remove point")[0].performClick()
        assertEquals(listOf(Line("c-l", "Line", listOf(Point(1f, 2f), Point(2f, 7f)))), editor.value("c"))
        // Removing point 0 shifts the indexes, so index 1 now holds the added point.
        rule.onNodeWithTag("c-l-x-1").assertTextEquals("2.0")
        // Add, edit and remove each give one update: three in all.
        assertEquals(List(3) { "pos-c field.update" }, changes)
    }

    @Test
    fun disabledOrReadonlyChartTakesNoEdits() {
        val disabled = DocumentEditor(document("p1" to listOf(chart("d", disabled = true))))
        val readonly = DocumentEditor(document("p1" to listOf(chart("r"))))
        // The readonly chart opens inline so its points can be checked, while the disabled one
        // sits in an ordinary fill form.
        val inline = FormConfig(Mode.readonly, display = FormConfig.Display(inlineFields = true))
        rule.setContent {
            Column {
                Form(disabled, FormConfig(), modifier = Modifier.height(300.dp))
                Form(readonly, inline, modifier = Modifier.height(300.dp))
            }
        }
        waitFor("scrollable-component", 2)
        rule.onNodeWithTag("r-open").performClick()
        rule.onNodeWithTag("inline-r").assertExists()
        listOf("d", "r").forEach {
            rule.onNodeWithTag("$it-l-add").assertDoesNotExist()
            // Point inputs still show but are disabled, and no add control exists.
            rule.onNodeWithTag("$it-l-y-0").assertIsNotEnabled()
        }
        rule.onAllNodesWithContentDescription("Remove point").assertCountEquals(0)
    }
}
