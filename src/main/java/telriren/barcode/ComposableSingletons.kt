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
     * The scan button's barcode icon.
     */
    val scanIcon: @Composable () -> Unit = {

        Icon(
            painter = painterResource(Res.drawable.barcode_scanner),
            contentDescription = "Scan"
        )
    }

}
