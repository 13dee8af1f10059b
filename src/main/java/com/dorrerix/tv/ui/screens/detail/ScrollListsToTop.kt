/*
 * Scrolls the overview list, the resource detail list and the source grid back to the top, one
 * after another.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollListsToTop(
    overviewListState: LazyListState,
    resourceDetailListState: LazyListState,
    sourceGridState: LazyGridState,
) {
    // Skips the animation when already at item 0 with offset 0. Because animateScrollToItem
    // suspends until it finishes, each later list starts only after the previous one has stopped.
    if (
        overviewListState.firstVisibleItemIndex != 0 ||
        overviewListState.firstVisibleItemScrollOffset != 0
    ) {
        overviewListState.animateScrollToItem(0)
    }
    if (
        resourceDetailListState.firstVisibleItemIndex != 0 ||
        resourceDetailListState.firstVisibleItemScrollOffset != 0
    ) {
        resourceDetailListState.animateScrollToItem(0)
    }
    if (
        sourceGridState.firstVisibleItemIndex != 0 ||
        sourceGridState.firstVisibleItemScrollOffset != 0
    ) {
        sourceGridState.animateScrollToItem(0)
    }
}
