/*
 * Keeps a chart field's lines in a state flow; each point edit rewrites one line, stores the new
 * lines as the field's value and as the state, and returns them.
 */
package telriren.editors.chart

import cinematic.Live
import kotlinx.coroutines.flow.MutableStateFlow
import telriren.editors.components.ComponentEditor
import telriren.editors.components.ComponentState
import telriren.fields.Field
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import telriren.tools.validation.ComponentValidity
import telriren.tools.visibility.Visibility

data class ChartEditorState(
    val lines: List<Line>,
    override val visibility: Visibility,
    override val validity: ComponentValidity,
) : ComponentState

/** Edits a chart field's lines, point by point; each edit returns the lines it stored. */
class ChartEditor(field: Field) : ComponentEditor(field) {
    private val live = MutableStateFlow(
        ChartEditorState((field.value as? List<*>)?.filterIsInstance<Line>().orEmpty(), visibility(), validity(field.value))
    )
    override val state: Live<ChartEditorState> get() = live

    /** Adds a point after the line's last one, one step to the right at the same height. */
    fun addPoint(lineId: String): List<Line> = update(lineId) { points ->
        val last = points.lastOrNull()
        // A line with no points starts at (0, 0); after a last point (3, 5) the new one is (4, 5).
        points + Point(x = last?.x?.plus(1) ?: 0f, y = last?.y ?: 0f)
    }

    /**
     * An index out of range changes no point.
     */
    fun changePoint(lineId: String, index: Int, point: Point): List<Line> = update(lineId) { points ->
        points.mapIndexed { i, old -> if (i == index) point else old }
    }

    fun removePoint(lineId: String, index: Int): List<Line> = update(lineId) { points ->
        points.filterIndexed { i, _ -> i != index }
    }

    private fun update(lineId: String, change: (List<Point>) -> List<Point>): List<Line> {
        // An unknown lineId changes no line, but the lines are still stored.
        val lines = live.value.lines.map { if (it.id == lineId) it.copy(points = change(it.points)) else it }
        component = component.copy(value = lines)
        // Validity looks at the list of lines, so a required chart with any line passes even if
        // every line is empty.
        live.value = live.value.copy(lines = lines, validity = validity(lines))
        return lines
    }
}
