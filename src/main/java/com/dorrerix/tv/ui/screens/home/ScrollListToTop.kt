package com.dorrerix.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(index = 0, scrollOffset = 0)
    // Waits 80 ms for the list to settle before checking, and retries the scroll only once.
    delay(80)
    // Scroll again if the list has not settled at the very top.
    if (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0) {
        listState.animateScrollToItem(index = 0, scrollOffset = 0)
    }
}
