/*
 * Shows the home screen's continue-watching shelf. A header's action opens the profile, and below
 * it a horizontal row holds one landscape card per entry in state.data.continueWatching. Selecting
 * a card passes its history item to onResumeHistory.
 */
package com.dorrerix.tv.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.EdgePaddedLazyRow
import com.dorrerix.tv.ui.components.HistoryLandscapeCard

@Composable
fun LazyItemScope.HomeContinueWatchingItem(
    state: HomeUiState,
    onResumeHistory: (WatchHistoryItem) -> Unit,
    onOpenProfile: () -> Unit,
) {
    Column(modifier = Modifier.padding(top = 6.dp, bottom = 18.dp)) {
        ShelfHeader(
            title = "继续观看",
            actionLabel = "全部记录 ›",
            onAction = onOpenProfile,
        )
        EdgePaddedLazyRow(
            horizontalPadding = 48.dp,
            verticalPadding = 20.dp,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each key joins sourceKey, vodId and episode, so the same title from another source
            // or at another episode gets its own card. Keys must be unique within the row, so no
            // two entries may share all three values.
            items(
                state.data.continueWatching,
                key = { "${it.sourceKey}_${it.vodId}_${it.episode}" },
            ) { item ->
                HistoryLandscapeCard(item, { onResumeHistory(item) })
            }
        }
    }
}
