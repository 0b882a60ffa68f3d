package telriren.editors.signature

import telriren.editors.components.AbstractCompStringEditor
import telriren.fields.Field

/** Edits a signature field, whose value is the url of the signature's image. */
class SignatureEditor(field: Field) : AbstractCompStringEditor(field)
