package telriren.barcode

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.barcode_scanner
import org.jetbrains.compose.resources.painterResource

/**
 * Shared Compose object.
 */
internal object ComposableSingletons {

    /**
     * Shared Compose Lambda 672730888
     */
    val lambda672730888Compose: @Composable () -> Unit = { ->

        Icon(
            painter = painterResource(Res.drawable.barcode_scanner),
            contentDescription = "Scan"
        )
    }

}
