/*
 * Builds the scrollable overview pane of the detail screen: one header item drawn by
 * OverviewItemContent, then an optional row of related posters. The caller owns both list states,
 * the coroutine scope and the three focus requesters. They are passed through unchanged to the
 * header, which can use them to move focus and scroll the rail. Play, favourite and related-title
 * actions leave only through callbacks, so this column keeps no state of its own.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.EdgePaddedLazyRow
import com.dorrerix.tv.ui.components.PosterCard
import com.dorrerix.tv.ui.theme.DorrerixColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OverviewLazyColumn(
    overviewListState: LazyListState,
    currentFilm: FilmCard,
    state: DetailUiState,
    history: WatchHistoryItem?,
    railListState: LazyListState,
    scope: CoroutineScope,
    onQuickPlayFromOverview: () -> Unit,
    onToggleFavorite: () -> Unit,
    currentDetail: FilmDetailData,
    onOpenRelated: (FilmCard) -> Unit,
    overviewPlayFocusRequester: FocusRequester,
    activeSourceFocusRequester: FocusRequester,
    overviewRailFocusRequester: FocusRequester,
) {
    // The 44dp bottom padding lets the last item, often the related row, scroll fully clear of the
    // bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = overviewListState,
        contentPadding = PaddingValues(top = 8.dp, bottom = 44.dp),
    ) {
        // A fixed key keeps the header's item identity, and so its saved state, stable when the
        // related item is added or removed below it.
        item(key = "overview_header") {
            OverviewItemContent(
                currentFilm,
                state,
                history,
                overviewPlayFocusRequester,
                railListState,
                scope,
                onQuickPlayFromOverview,
                onToggleFavorite,
                activeSourceFocusRequester,
                overviewRailFocusRequester,
            )
        }
        // Related titles row, shown only when the detail has related films.
        if (currentDetail.related.isNotEmpty()) {
            // The related item is emitted only when the list is non-empty, so an empty list leaves
            // no orphaned heading.
            item(key = "related") {
                Column(
                    modifier = Modifier.padding(top = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "猜你喜欢",
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = DorrerixColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    EdgePaddedLazyRow(
                        horizontalPadding = 12.dp,
                        verticalPadding = 18.dp,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Each key joins id and doubanId, so two entries that share an id but
                        // differ in doubanId stay distinct. Compose lazy lists throw if two items
                        // get the same key, so each id and doubanId pair must be unique within
                        // related.
                        items(
                            currentDetail.related,
                            key = { "${it.id}_${it.doubanId}" },
                        ) { film ->
                            PosterCard(
                                film = film,
                                onClick = { onOpenRelated(film) },
                            )
                        }
                    }
                }
            }
        }
    }
}
