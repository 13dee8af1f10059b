/*
 * Shows search results as an adaptive poster grid that scrolls with a caller-owned LazyGridState
 * and passes a clicked film to onOpenDetail. The caller's FocusRequester is attached to the first
 * card, and a full-width footer is added while more results load.
 */
package com.dorrerix.tv.ui.screens.search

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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.components.PosterCard

@Composable
internal fun SearchResultsContent(
    gridState: LazyGridState,
    uiState: SearchUiState,
    onOpenDetail: (FilmCard) -> Unit,
    firstResultFocusRequester: FocusRequester
) {
    // Adaptive columns fit as many 120dp-minimum cells as the width allows, so the column count
    // changes with screen size.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(120.dp),
        state = gridState,
        contentPadding = PaddingValues(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 34.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        modifier = Modifier.fillMaxSize()
    ) {
        // Only the item at index 0 gets firstResultFocusRequester, so requesting focus on it only
        // works once results is non-empty.
        itemsIndexed(
            items = uiState.results,
            // Backend id when present, otherwise douban id plus title
            key = { _, film ->
                if (film.id > 0) "id:${film.id}" else "${film.doubanId}:${film.title}"
            }
        ) { index, film ->
            PosterCard(
                film = film,
                onClick = { onOpenDetail(film) },
                aspectRatio = 2f / 3f,
                modifier = if (index == 0) Modifier.focusRequester(firstResultFocusRequester) else Modifier
            )
        }

        // The footer needs existing results, so an empty list with loadingMore set draws nothing
        // here.
        if (uiState.results.isNotEmpty() && uiState.loadingMore) {
            // maxLineSpan makes the footer fill a whole row whatever the column count.
            item(
                key = "search_footer",
                span = { GridItemSpan(maxLineSpan) }
            ) {
                SearchLoadMoreFooter(isLoading = true)
            }
        }
    }
}
