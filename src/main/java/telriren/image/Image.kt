/*
 * Loads an image from a data:, file: or http(s) url under an optional size limit, showing the
 * bitmap, alt text on any failure, or an empty box while loading.
 */
package telriren.image

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import java.util.Base64
import org.jetbrains.skia.Image as SkiaImage

/**
 * Shows the image at a data:, file: or http(s): [url]. An image over [maxAllowedSizeMB], or one that
 * fails to load, shows [alt] instead.
 */
@Composable
fun Image(url: String, alt: String, modifier: Modifier = Modifier, maxAllowedSizeMB: Int? = null) {
    // Restarts the load when the url or the limit changes; null means still loading.
    val loaded by produceState<Result<ImageBitmap>?>(null, url, maxAllowedSizeMB) {
        value = withContext(Dispatchers.IO) { runCatching { loadImage(url, maxAllowedSizeMB) } }
    }
    val bitmap = loaded?.getOrNull()
    when {
        bitmap != null -> androidx.compose.foundation.Image(bitmap, alt, modifier.testTag("image"), contentScale = ContentScale.Fit)
        // Any thrown error, whether scheme, size or decoding, ends here through runCatching.
        loaded != null -> Text(alt, modifier.testTag("image-alt"))
        else -> Box(modifier)
    }
}

internal fun loadImage(url: String, maxAllowedSizeMB: Int?): ImageBitmap {
    // The scheme is matched case-insensitively, so HTTPS: counts as https; a url with no colon
    // falls to the error.
    val bytes = when (url.substringBefore(':').lowercase()) {
        "data" -> Base64.getDecoder().decode(url.substringAfter("base64,"))
        "file", "http", "https" -> URI(url).toURL().readBytes()
        else -> error("Unsupported image url: ${url.take(20)}")
    }
    // Checked after all bytes are read; a 2 MB limit allows 2,097,152 bytes, computed in Long.
    require(maxAllowedSizeMB == null || bytes.size <= maxAllowedSizeMB * 1024L * 1024L) { "Image over $maxAllowedSizeMB MB" }
    return SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
}
