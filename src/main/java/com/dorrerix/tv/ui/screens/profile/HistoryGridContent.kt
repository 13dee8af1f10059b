/*
 * Renders watch history as an adaptive grid of 16:9 landscape cards, where a click resumes an
 * entry or, in manage mode, deletes it. The caller owns the grid state, the UI state holding the
 * history list, and the shared manageMode flag, which invoke reads during composition.
 */
package com.dorrerix.tv.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.HistoryLandscapeCard

internal class HistoryGridContent(
    private val historyGridState: LazyGridState,
    private val state: ProfileUiState,
    private val onDeleteHistory: (WatchHistoryItem) -> Unit,
    private val onResumeHistory: (WatchHistoryItem) -> Unit,
    private val manageMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Column count grows with the available width, and each cell is at least 160dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 160.dp),
            modifier = Modifier.fillMaxSize(),
            state = historyGridState,
            contentPadding = PaddingValues(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keys must be unique within the list, so every history entry has to differ in at
            // least one of these five fields.
            itemsIndexed(state.history, key = { _, item ->
                "${item.serverId}_${item.sourceKey}_${item.vodId}_${item.episode}_${item.title}"
            }) { _, item ->
                Box(contentAlignment = Alignment.TopStart) {
                    HistoryLandscapeCard(
                        item = item,
                        // In manage mode a click deletes the entry instead of resuming it
                        onClick = { if (manageMode.value) onDeleteHistory(item) else onResumeHistory(item) },
                        aspect = 16f / 9f,
                    )
                    // Reading manageMode during composition recomposes the item when it flips, so
                    // the badge shows only in manage mode, inset 8dp from the card's top-right
                    // corner.
                    if (manageMode.value) {
                        ManageDeleteBadge(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
                    }
                }
            }
        }
    }
}
