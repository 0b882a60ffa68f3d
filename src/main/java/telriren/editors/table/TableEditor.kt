/*
 * Edits a table field with the inherited rows and row form.
 */
package telriren.editors.table

import telriren.editors.TableFieldEditor
import telriren.fields.Field

class TableEditor(field: Field) : TableFieldEditor(field)
