/*
 * Declares a parameterless composable whose body emits no UI.
 */
package telriren.table

import androidx.compose.runtime.Composable

@Composable
fun FullRowsView() {
}
