// The resource accessors that the Compose Gradle plugin would generate, written by hand for this
// Maven build.
@file:OptIn(InternalResourceApi::class)

package telriren.compose.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    object drawable
}

/**
 * The path under which the drawable files below are looked up.
 */
private const val DRAWABLES = "composeResources/telriren.compose.generated.resources/drawable"

/** A plain placeholder: one solid shape. */
val Res.drawable.barcode_scanner: DrawableResource by lazy {
    // No qualifiers, so this one file serves every locale, theme and density; offset and size of
    // -1 mean the whole file.
    DrawableResource("drawable:barcode_scanner", setOf(ResourceItem(emptySet(), "$DRAWABLES/barcode_scanner.png", -1, -1)))
}
