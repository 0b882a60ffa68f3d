/*
 * Builds a sample two-page inspection document and runs it in a desktop window through the form
 * library. sampleDocument supplies the fields and places them on pages, and samplePhoto makes the
 * image that every upload returns. main builds a FormConfig whose upload and capture events return
 * that generated image and a rotating list of codes. It then hands the document and the config to
 * rememberDocumentEditor and Form, so the editor and the view read one set of options.
 */
package telriren.example

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface as SkiaSurface
import telriren.Document
import telriren.FieldPosition
import telriren.File
import telriren.Form
import telriren.FormConfig
import telriren.Page
import telriren.editors.document.rememberDocumentEditor
import telriren.fields.Field
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import telriren.fields.table.DropdownColumn
import telriren.fields.table.Row
import telriren.fields.table.TextColumn
import telriren.utils.Option
import java.util.Base64

/** A two-page document with one field of each kind. */
fun sampleDocument(): Document {
    // The column ids "item" and "state" are the keys of each row's value map, so they must match
    // for a cell to find its value. The table and the collection share these columns.
    val columns = listOf(
        TextColumn("item", "Item"),
        DropdownColumn("state", "State", listOf(Option("ok", "OK"), Option("fix", "Needs fixing"))),
    )
    // mapIndexed gives the rows the ids row0, row1 and row2 in list order. For example, "Window"
    // to "fix" becomes Row("row1") with item Window and state fix.
    val rows = listOf("Door" to "ok", "Window" to "fix", "Roof" to "ok")
        .mapIndexed { i, (item, state) -> Row("row$i", mapOf("item" to item, "state" to state)) }
    // There are seven fields, one of each kind. Only the table and the chart get an initial value,
    // and the collection starts empty.
    val fields = listOf(
        Field("name", Field.Type.text, "Inspector", required = true),
        Field("code", Field.Type.barcode, "Asset code"),
        Field("sign", Field.Type.signature, "Signature"),
        Field("photos", Field.Type.image, "Photos"),
        Field("checks", Field.Type.table, "Checks", value = rows, columns = columns),
        Field("parts", Field.Type.collection, "Parts", columns = columns),
        Field("trend", Field.Type.chart, "Readings", value = listOf(Line("l1", "Pressure", listOf(Point(0f, 2f), Point(1f, 3f), Point(2f, 2.5f))))),
    )
    // take(4) and drop(4) split the list at the same index, so each field is placed exactly once:
    // name, code, sign and photos on the first page, and checks, parts and trend on the second.
    // Each position id is "pos-" plus the field id.
    val first = Page("p1", "Inspection", fields.take(4).map { FieldPosition("pos-${it.id}", it.id) })
    val second = Page("p2", "Details", fields.drop(4).map { FieldPosition("pos-${it.id}", it.id) })
    // Both pages go into a single file, and the document's field list holds all seven fields that
    // the positions refer to.
    return Document("doc1", "inspection", listOf(File("file1", listOf(first, second))), fields)
}

/** A blue square as a PNG data url, standing for a photo that the user picked. */
fun samplePhoto(): String {
    // Draws onto a 64 by 64 raster surface and then encodes a snapshot of it; the !! throws if PNG
    // encoding gives no data.
    val surface = SkiaSurface.makeRasterN32Premul(64, 64)
    surface.canvas.drawRect(Rect.makeWH(64f, 64f), Paint().apply { color = Color.makeRGB(30, 90, 200) })
    val png = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
    // Uses standard Base64, not the url-safe variant, after the data url prefix.
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
}

fun main() = application {
    // Each capture takes the first code and puts it back at the end, so scans alternate between
    // the two codes, starting with the first.
    val codes = ArrayDeque(listOf("4006381333931", "9780201379624"))
    // Duplicating and deleting pages are switched on. onUpload ignores its event and always
    // returns one list holding the generated photo, and onChange prints each change event.
    val config = FormConfig(
        pages = FormConfig.Pages(enableDuplicates = true, enableDeletes = true),
        events = FormConfig.Events(
            onUpload = { listOf(samplePhoto()) },
            onCapture = { codes.removeFirst().also { codes.addLast(it) } },
            onChange = { println("change: $it") },
        ),
    )
    Window(onCloseRequest = ::exitApplication, title = "telriren form") {
        // remember keeps one document across recompositions of the window, so the editor is always
        // given the same instance.
        val document = remember { sampleDocument() }
        val editor = rememberDocumentEditor(document, config)
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                // Form gets the same config as the editor, along with 16 dp of padding.
                Form(editor, config, modifier = Modifier.padding(16.dp))
            }
        }
    }
}
