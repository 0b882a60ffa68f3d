/*
 * Edits an image field, whose value is a list of image urls.
 */
package telriren.editors.image

import telriren.editors.file.AbstractFileEditor
import telriren.fields.Field

class ImageEditor(field: Field) : AbstractFileEditor(field)
