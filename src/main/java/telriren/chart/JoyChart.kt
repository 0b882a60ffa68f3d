/*
 * Draws a chart's lines and lets each point be edited. ChartCanvas scales all lines into one
 * shared box, and JoyChartBody shows that canvas above x and y inputs for every point. Each edit
 * calls changePoint, removePoint or addPoint on the ChartEditor and forwards the result as a
 * Change signal. The canvas reads its lines from the editor's live state.
 */
package telriren.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.rememberLive
import telriren.RawTextField
import telriren.Signal
import telriren.editors.chart.ChartEditor
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import telriren.signature.toPath

/**
 * Line i takes colour i % 4, so a fifth line reuses the first colour.
 */
private val LineColors = listOf(Color(0xFF1565C0), Color(0xFFC62828), Color(0xFF2E7D32), Color(0xFF6A1B9A))

/** Each line drawn through its points, scaled to fit, in a colour of its own. */
@Composable
fun ChartCanvas(lines: List<Line>, modifier: Modifier = Modifier) {
    Canvas(modifier.testTag("chart-canvas")) {
        val points = lines.flatMap { it.points }
        // When there are no points, nothing is drawn. The early return also keeps minOf and maxOf
        // away from an empty list, where they throw.
        if (points.isEmpty()) return@Canvas
        // The bounds are taken over all lines together, so every line shares the same axes.
        val (minX, maxX) = points.minOf { it.x } to points.maxOf { it.x }
        val (minY, maxY) = points.minOf { it.y } to points.maxOf { it.y }
        // x maps left to right, and y is flipped because canvas y grows downward. A span under 1
        // counts as 1. For example, with x from 0 to 2, a point at x = 1 lands at half the width,
        // and if every x is equal all points sit at the left edge instead of dividing by zero.
        fun place(p: Point) = Offset(
            (p.x - minX) / (maxX - minX).coerceAtLeast(1f) * size.width,
            size.height - (p.y - minY) / (maxY - minY).coerceAtLeast(1f) * size.height,
        )
        lines.forEachIndexed { i, line ->
            val color = LineColors[i % LineColors.size]
            val offsets = line.points.map(::place)
            // Each line is stroked 2 dp wide, with a 4 dp dot at each of its points.
            drawPath(offsets.toPath(), color, style = Stroke(2.dp.toPx()))
            offsets.forEach { drawCircle(color, 4.dp.toPx(), it) }
        }
    }
}

/** The chart, and under it each line's points to change or remove, and Add point. */
@Composable
fun JoyChartBody(editor: ChartEditor, readOnly: Boolean, onSignal: (Signal<List<Line>>) -> Unit) {
    val lines = rememberLive(editor.state).lines
    ChartCanvas(lines, Modifier.fillMaxWidth().height(160.dp))
    lines.forEach { line ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(line.title, style = MaterialTheme.typography.labelLarge)
            line.points.forEachIndexed { index, point ->
                key(line.id, line.points.size, index) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Text that doesn't parse as a float is ignored and leaves the point
                        // unchanged. Otherwise the point captured at composition is copied with
                        // the new x.
                        RawTextField(point.x.toString(), Modifier.width(120.dp).testTag("${line.id}-x-$index"), enabled = !readOnly, onValueChange = { text ->
                            text.toFloatOrNull()?.let { onSignal(Signal.Change(editor.changePoint(line.id, index, point.copy(x = it)))) }
                        })
                        RawTextField(point.y.toString(), Modifier.width(120.dp).testTag("${line.id}-y-$index"), enabled = !readOnly, onValueChange = { text ->
                            text.toFloatOrNull()?.let { onSignal(Signal.Change(editor.changePoint(line.id, index, point.copy(y = it)))) }
                        })
                        // Removing and adding points is offered only when the chart isn't
                        // read-only; in read-only mode the inputs are just disabled.
                        if (!readOnly) IconButton(onClick = { onSignal(Signal.Change(editor.removePoint(line.id, index))) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Remove point")
                        }
                    }
                }
            }
            if (!readOnly) TextButton(onClick = { onSignal(Signal.Change(editor.addPoint(line.id))) }, modifier = Modifier.testTag("${line.id}-add")) {
                Text("Add point")
            }
        }
    }
}
