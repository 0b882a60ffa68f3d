package telriren.editors.collection

import telriren.editors.TableFieldEditor
import telriren.fields.Field
import telriren.tools.validation.ComponentValid
import telriren.tools.validation.ComponentValidity

/** A collection's rows, shown as a table's are; it is validated only while [includeInValidation]. */
class CollectionEditor(field: Field) : TableFieldEditor(field) {
    /**
     * The base constructor calls validity before this initializer runs; the JVM default false
     * gives the same answer then.
     */
    var includeInValidation: Boolean = false
        set(value) {
            field = value
            // So the state's validity reflects the switch at once, not at the next edit.
            revalidate()
        }

    override fun validity(value: Any?): ComponentValidity =
        if (includeInValidation) super.validity(value) else ComponentValid
}
