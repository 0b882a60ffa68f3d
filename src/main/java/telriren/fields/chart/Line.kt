package telriren.fields.chart

/**
 * addPoint moves x on by 1 and keeps y.
 */
data class Point(val x: Float, val y: Float)

/** One line of a chart field. */
data class Line(val id: String, val title: String, val points: List<Point> = emptyList())
