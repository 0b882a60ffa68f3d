// Stand-in for the cinematic Live-value library, which no registry serves for the JVM. A Live value
// is a kotlinx.coroutines StateFlow, and watching one in Compose is collectAsState.
package cinematic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.StateFlow

typealias Live<S> = StateFlow<S>

/** The current value, recomposing the caller whenever the value changes. */
@Composable
fun <S> Live<S>.watchAsState(): S = collectAsState().value

@Composable
fun <S> rememberLive(live: Live<S>): S = live.watchAsState()
