/*
 * Event targets, each carrying its dotted string name.
 */
package telriren.events

enum class Target(val value: String) {
    FieldUpdate("field.update"),
    FieldFocus("field.focus"),
    FieldBlur("field.blur"),
}
