package telriren.table.tools

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/** A list state that keeps its scroll position, under [key], while the caller stays composed. */
@Composable
fun rememberScrollPositionListState(key: String): LazyListState =
    rememberSaveable(key, saver = LazyListState.Saver) { LazyListState() }
