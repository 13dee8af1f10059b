/*
 * Shows the results of the active source as a vertical grid of SourceResultItem cards and reports
 * the chosen item through onSelectVodItem. Column rule, spacing and padding are built once per
 * instance. Each invoke rereads state.activeSourceResults and renders it with the caller-owned
 * sourceGridState, so the scroll position lives outside this class.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.data.api.VodDramaItem

@Stable
internal class SourceResultsGridContent(
    private val sourceGridState: LazyGridState,
    private val state: DetailUiState,
    private val onSelectVodItem: (VodDramaItem) -> Unit,
) {
    /**
     * Adaptive fits as many columns of at least 124.dp as the width allows and shares the leftover
     * space among them.
     */
    private val resultGridColumns = GridCells.Adaptive(124.dp)
    private val horizontalSpacing = Arrangement.spacedBy(16.dp)
    private val verticalSpacing = Arrangement.spacedBy(20.dp)
    private val contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp)

    @Composable
    operator fun invoke() {
        val results = state.activeSourceResults
        LazyVerticalGrid(
            columns = resultGridColumns,
            modifier = Modifier.fillMaxSize(),
            state = sourceGridState,
            contentPadding = contentPadding,
            verticalArrangement = verticalSpacing,
            horizontalArrangement = horizontalSpacing,
        ) {
            itemsIndexed(
                results,
                key = { index, item -> "${state.activeSourceKey}_${item.id}_$index" },
            ) { _, item ->
                SourceResultItem(
                    item = item,
                    onClick = { onSelectVodItem(item) },
                )
            }
        }
    }
}
