/*
 * Tooltip data: title, description, and a visibility flag that defaults to true.
 */
package telriren.tooltip

data class ToolTip(val title: String, val description: String, val visible: Boolean = true)
