/*
 * Draws a form field label: a title with an asterisk when validity is given, tinted and bolded by
 * validation state, optional decorators shown as chips or a menu, and a trailing row of actions.
 * JoyFieldLabel turns validity into a color, text and test tag. It passes the title and decorator
 * content as slots to LabelWithDecorators. That layout measures the decorators first, then places
 * them after the title or below it. The actions sit in their own row to the right.
 */
package telriren.tooling

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.Decorator
import telriren.tools.validation.ComponentInvalid
import telriren.tools.validation.ComponentValid
import telriren.tools.validation.ComponentValidity
import telriren.tools.validation.Invalid

/**
 * Narrowest width in which the title may stay inline; below this, decorators move under the title.
 */
private val MinTitleWidth = 96.dp
private val StackedSpacing = 4.dp
@Composable
fun JoyFieldLabel(
    modifier: Modifier = Modifier,
    id: String,
    title: String,
    validity: ComponentValidity?,
    hasTrailingIcon: Boolean,
    decorators: List<Decorator>? = emptyList(),
    onDecoratorClick: ((Decorator) -> Unit)? = null,
    visibleLimitInFields: Int,
    actions: @Composable RowScope.() -> Unit = { /* Default: no actions */ }
) {
    // A null validity counts as valid, so labels without validation keep the ambient content color
    // and normal weight.
    val isValid = remember(validity) { validity !is Invalid }

    // Animates between the ambient content color and the error color when validity flips.
    val color by animateColorAsState(
        targetValue = if (isValid) {
            LocalContentColor.current
        } else {
            MaterialTheme.colorScheme.error
        },
        label = "label-color"
    )

    // The asterisk depends on validity being non-null, so the text rebuilds when that, the title
    // or isValid changes.
    val labelText = remember(title, isValid, validity != null) {
        buildAnnotatedString {
            append(title)
            if (validity != null) {
                append(" *")
            }
        }
    }

    // Encodes id and state so tests can find the label and check it; for example, id "email" with
    // ComponentInvalid gives "comp-label-email-comp-required-inValid".
    val testTag = when (validity) {
        is ComponentInvalid -> "comp-label-$id-comp-required-inValid"
        is ComponentValid -> "comp-label-$id-comp-required-valid"
        null -> "comp-label-$id"
    }

    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // False for both a null and an empty list; a null decorators slot lets LabelWithDecorators
        // skip decorator measuring.
        val hasDecorators = !decorators.isNullOrEmpty()
        LabelWithDecorators(
            modifier = Modifier.weight(1f),
            minTitleWidth = MinTitleWidth,
            spacing = StackedSpacing,
            title = {
                Text(
                    text = labelText,
                    modifier = Modifier.testTag(testTag),
                    color = color,
                    style = MaterialTheme.typography.labelLarge.merge(fontWeight = if (!isValid) FontWeight.Bold else null)
                )
            },
            decorators = if (hasDecorators) {
                {
                    FlowRow(
                        modifier = Modifier.padding(horizontal = if (hasTrailingIcon) 4.dp else 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        itemVerticalAlignment = Alignment.CenterVertically
                    ) {
                        // The non-null assertion holds because this lambda is only built when
                        // hasDecorators is true. Above the limit, all decorators fold into one
                        // menu; with limit 2, three decorators give a DecoratorMenu and two give
                        // two chips.
                        if (decorators!!.size > visibleLimitInFields) {
                            DecoratorMenu(modifier = Modifier, id = id, decorators = decorators, onDecoratorClick = { onDecoratorClick?.invoke(it) })
                        } else {
                            decorators.forEach { decorator ->
                                DecoratorChip(decorator = decorator, onClick = { onDecoratorClick?.invoke(decorator) }, modifier = Modifier)
                            }
                        }
                    }
                }
            } else {
                null
            }
        )

        // Actions get onSurfaceVariant whatever the label's validation color.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    actions.invoke(this)
                }
            )
        }
    }
}

// Places the decorators beside the title, or below it when the title would get narrower than minTitleWidth.
@Composable
private fun LabelWithDecorators(
    modifier: Modifier,
    minTitleWidth: Dp,
    spacing: Dp,
    title: @Composable () -> Unit,
    decorators: @Composable (() -> Unit)?,
) {
    // Subcomposition lets the decorators be measured before the title's constraints are chosen,
    // since the title's width depends on them.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val bounded = constraints.hasBoundedWidth
        val availableWidth = constraints.maxWidth
        val minTitleWidthPx = minTitleWidth.roundToPx()
        val spacingPx = spacing.roundToPx()

        if (decorators == null) {
            // With no decorators, the title takes the incoming constraints and the layout fills a
            // bounded width, or else shrinks to the title.
            val titlePlaceables = subcompose(LabelSlot.Title, title).map { it.measure(constraints) }
            val width = if (bounded) availableWidth else titlePlaceables.maxOfOrNull { it.width } ?: 0
            val height = titlePlaceables.maxOfOrNull { it.height } ?: 0
            layout(width, height) {
                titlePlaceables.forEach { it.placeRelative(0, 0) }
            }
        } else {
            val decoratorMeasurables = subcompose(LabelSlot.Decorators, decorators)
            // Sums each decorator root's widest natural width with unbounded height; this is
            // measured without placing anything.
            val decoratorsIntrinsicWidth = decoratorMeasurables.sumOf { it.maxIntrinsicWidth(Constraints.Infinity) }
            // Stacking only happens with a bounded width. For example, 300px available, 220px of
            // decorators and a 192px minimum (96dp at density 2) leave 80px, so the decorators
            // stack.
            val stacked = bounded && (availableWidth - decoratorsIntrinsicWidth) < minTitleWidthPx

            if (stacked) {
                // When stacked, the title and decorators each get the full width; the minimum
                // width is zero, so both may be narrower.
                val titlePlaceables = subcompose(LabelSlot.Title, title).map { it.measure(Constraints(maxWidth = availableWidth)) }
                val decoratorPlaceables = decoratorMeasurables.map { it.measure(Constraints(maxWidth = availableWidth)) }
                val titleHeight = titlePlaceables.maxOfOrNull { it.height } ?: 0
                val decoratorHeight = decoratorPlaceables.maxOfOrNull { it.height } ?: 0
                // The spacing is added even when the decorators measure zero height.
                val height = titleHeight + spacingPx + decoratorHeight
                layout(availableWidth, height) {
                    titlePlaceables.forEach { it.placeRelative(0, 0) }
                    decoratorPlaceables.forEach { it.placeRelative(0, titleHeight + spacingPx) }
                }
            } else {
                // Inline decorators are measured with no limits, so they keep their full width and
                // the title absorbs any shortage.
                val decoratorPlaceables = decoratorMeasurables.map { it.measure(Constraints()) }
                val decoratorTotalWidth = decoratorPlaceables.sumOf { it.width }
                // For example, 400px available and 150px of decorators leaves the title at most
                // 250px; the title never gets a negative width.
                val titleMaxWidth = if (bounded) (availableWidth - decoratorTotalWidth).coerceAtLeast(0) else Constraints.Infinity
                val titlePlaceables = subcompose(LabelSlot.Title, title).map { it.measure(Constraints(maxWidth = titleMaxWidth)) }
                val titleWidth = titlePlaceables.maxOfOrNull { it.width } ?: 0
                // When unbounded, the row is exactly the title plus decorators wide.
                val width = if (bounded) availableWidth else titleWidth + decoratorTotalWidth
                val titleHeight = titlePlaceables.maxOfOrNull { it.height } ?: 0
                val decoratorHeight = decoratorPlaceables.maxOfOrNull { it.height } ?: 0
                val height = maxOf(titleHeight, decoratorHeight)
                layout(width, height) {
                    // Title and decorators are centered vertically within the taller of the two.
                    titlePlaceables.forEach { it.placeRelative(0, (height - it.height) / 2) }
                    // Decorators are right-aligned but never start before the title ends; when
                    // unbounded, this start is exactly titleWidth.
                    var x = (width - decoratorTotalWidth).coerceAtLeast(titleWidth)
                    decoratorPlaceables.forEach { placeable ->
                        placeable.placeRelative(x, (height - placeable.height) / 2)
                        x += placeable.width
                    }
                }
            }
        }
    }
}
