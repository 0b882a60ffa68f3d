/*
 * Provides small shared field widgets: a field column composed only while visible, an icon button
 * clipped to a shape, a decorator chip, a menu of decorators and a loading indicator with a
 * caption. The decorator menu maps decorators to options by list position and back again.
 */
package telriren.tooling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import telriren.Decorator
import telriren.dropdown.MoreDropDown
import telriren.utils.Option

/** A field's column: its label and input, drawn only while [visible]. */
@Composable
fun JoyComponent(visible: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // A hidden field is not composed at all, so any state remembered inside its content is
    // dropped.
    if (visible) Column(modifier.fillMaxWidth(), content = content)
}

@Composable
fun JoyIconButton(onClick: () -> Unit, modifier: Modifier = Modifier, shape: Shape, content: @Composable () -> Unit) {
    // Clipping to the shape keeps the button's drawn area inside that shape.
    IconButton(onClick = onClick, modifier = modifier.clip(shape), content = content)
}

@Composable
fun DecoratorChip(decorator: Decorator, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The chip shows only the decorator's label.
    AssistChip(onClick = onClick, label = { Text(decorator.label) }, modifier = modifier)
}

/** All of a field's decorators in one menu. */
@Composable
fun DecoratorMenu(modifier: Modifier = Modifier, id: String, decorators: List<Decorator>, onDecoratorClick: (Decorator) -> Unit) {
    Box(modifier) {
        // Each option's value is the decorator's index as text, so the second decorator gets "1",
        // and the click parses it back. Decorators with equal labels therefore stay distinct.
        MoreDropDown(
            options = decorators.mapIndexed { index, decorator -> Option(index.toString(), decorator.label) },
            modifier = Modifier.testTag("decorator-menu-$id"),
            onClick = { onDecoratorClick(decorators[it.value.toInt()]) },
        )
    }
}

@Composable
fun LoadingIndicator(text: String, modifier: Modifier = Modifier) {
    // The spinner and its text are centred vertically and horizontally in the column.
    Column(modifier, Arrangement.Center, Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(text)
    }
}
