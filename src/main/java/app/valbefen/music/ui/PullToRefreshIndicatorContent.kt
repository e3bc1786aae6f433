/*
 * Draws the pull-to-refresh spinner as a box-scoped composable, pinned to the top centre of the
 * enclosing box and tinted from the theme colors. The spinner spins while the UI state's
 * isRefreshing flag is set, and the pull state drives its position during a drag.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.valbefen.music.theme.ValbefenColors

private class PullToRefreshIndicatorContent(
    private val state: ValbefenUiState,
    private val colors: ValbefenColors,
    private val pullState: PullToRefreshState
) : @Composable (BoxScope.() -> Unit) {
    @Composable
    override fun BoxScope.invoke() {
        // Modifier.align is reachable only because invoke runs with BoxScope as its receiver.
        PullToRefreshDefaults.Indicator(
            state = pullState,
            isRefreshing = state.isRefreshing,
            modifier = Modifier.align(Alignment.TopCenter),
            containerColor = colors.surfaceElevated,
            color = colors.primary
        )
    }
}
