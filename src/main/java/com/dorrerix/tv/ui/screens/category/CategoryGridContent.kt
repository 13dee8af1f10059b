/*
 * Shows a category's films as an adaptive grid of poster cards, adding a full-width loading footer
 * while more items load; the caller supplies the grid state, so scroll position lives outside this
 * composable.
 */
package com.dorrerix.tv.ui.screens.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.components.PosterCard

@Composable
internal fun CategoryGridContent(
    gridState: LazyGridState,
    state: CategoryUiState,
    onOpenDetail: (FilmCard) -> Unit,
) {
    // Column count is however many 124dp cells fit: on a 960dp-wide screen, 920dp remains after
    // padding, and (920 + 16) / (124 + 16) gives 6 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(124.dp),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 34.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Lazy grid keys must be distinct, and the "id:" prefix keeps server-id keys apart from
        // the fallback keys.
        itemsIndexed(
            items = state.items,
            // Films without a server id fall back to their Douban id and title
            key = { _, film -> if (film.id > 0) "id:${film.id}" else "${film.doubanId}:${film.title}" },
        ) { _, film ->
            PosterCard(
                film = film,
                onClick = { onOpenDetail(film) },
                aspectRatio = 2f / 3f,
            )
        }
        // The footer comes after all films and spans maxLineSpan, so it fills its own row.
        if (state.loadingMore) {
            item(key = "footer", span = { GridItemSpan(maxLineSpan) }) { FooterLoading() }
        }
    }
}
