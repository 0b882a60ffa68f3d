/*
 * Shows an info icon button that, when clicked, opens a plain tooltip with the tip's title in bold
 * above its description; when the tip is not visible it draws nothing. A click goes from the
 * button's onClick through a coroutine in the composition's scope to the tooltip state's
 * suspending show call, and each element gets a test tag built from id.
 */
package telriren.tooling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telriren.tooltip.ToolTip
import kotlinx.coroutines.launch

@Composable
internal fun JoyTip(
    tip: ToolTip,
    id: String,
) {

    // Returning here, before any remember call, drops the tooltip state and scope from composition
    // while the tip is hidden, so both are created fresh when it becomes visible again.
    if (!tip.visible)
        return

    val tooltipState = rememberTooltipState()
    val scope = rememberCoroutineScope()

    val positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider()

    // With id "a" the tags are "comp-tip-a", "comp-tip-title-a" and "comp-tip-description-a", so
    // each tooltip on a screen needs its own id to get distinct tags.
    TooltipBox(
        modifier = Modifier.testTag("comp-tip-$id"),
        positionProvider = positionProvider,
        state = tooltipState,
        tooltip = {
            PlainTooltip(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = tip.title,
                        modifier = Modifier.testTag("comp-tip-title-$id"),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = tip.description,
                        modifier = Modifier.testTag("comp-tip-description-$id"),
                    )
                }
            }
        }) {
        // show() suspends, so it runs in the remembered scope; remembering the lambda, keyed on
        // scope and state, keeps the same instance across recompositions.
        JoyIconButton(
            onClick = remember(scope, tooltipState) {
                { scope.launch { tooltipState.show() } }
            },
            modifier = Modifier,
            shape = RoundedCornerShape(8.dp),
        ) {
            // The title also serves as the icon's accessibility label.
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = tip.title
            )
        }
    }
}
