/*
 * Labelled option value with a deleted flag; Option2 is an alias for it.
 */
package telriren.utils

data class Option(val value: String, val label: String, val deleted: Boolean = false)

typealias Option2 = Option
