/*
 * Renders the episode panel of the detail screen as one lazy-list item: a glass panel showing a
 * spinner, an error, an empty-state message or paged episode buttons, chosen from DetailUiState.
 * Content reads the shared activeEpPage index to cut the matching slice out of activeEpisodes.
 * EpisodePageChip draws one tab per page, and EpisodeFlowContent draws the buttons for the current
 * slice. The focus requesters, rail scroll state, coroutine scope and play callback are not used
 * here; they are handed on to EpisodeFlowContent.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.EdgePaddedLazyRow
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the panel needs as constructor values. Only activeEpPage is mutable state, and
 * it is shared with the page chips, so changing it recomposes this item with a different slice.
 */
internal class EpisodeListItem(
    private val state: DetailUiState,
    private val totalEpPages: Int,
    private val activeEpPage: MutableIntState,
    private val epPageSize: Int,
    private val isSameHistorySource: Boolean,
    private val history: WatchHistoryItem?,
    private val railListState: LazyListState,
    private val scope: CoroutineScope,
    private val firstEpisodeFocusRequester: FocusRequester?,
    private val onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    private val playbackFilm: FilmCard,
    private val activeVodMatch: VodMatchResult,
    private val activeSourceFocusRequester: FocusRequester,
    private val overviewRailFocusRequester: FocusRequester,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The outer padding sits before liquidGlassPanel and acts as margin around the glass; the
        // inner padding after it spaces the content from the glass edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, end = 8.dp)
                .liquidGlassPanel(DorrerixDimens.corner2Px)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Branches are tried in order. Loading wins over an error, and an error wins over an
            // empty list, so an existing detailError stays hidden while vodLoading is true.
            when {
                state.vodLoading -> {
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 22.dp),
                        contentAlignment = Alignment.Center,
                    ) { TvLoadingIndicator(size = 24.dp, strokeWidth = 2.dp) }
                }

                state.detailError != null -> {
                    Text(state.detailError, fontSize = 13.5.sp, color = DorrerixColors.danger)
                }

                state.activeEpisodes.isEmpty() -> {
                    // Shown when loading has finished with no error but the active source has no
                    // episodes.
                    Text("该资源暂无可播放剧集，请尝试其他卡片或播放线路", fontSize = 13.5.sp, color = DorrerixColors.textMuted)
                }

                else -> {
                    // 剧集分页标签
                    if (totalEpPages > 1) {
                        // The row of page tabs appears only when there is more than one page; a
                        // single page shows its buttons with no tabs.
                        EdgePaddedLazyRow(
                            modifier = Modifier.padding(bottom = 12.dp),
                            horizontalPadding = 8.dp,
                            verticalPadding = 4.dp,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(totalEpPages) { pi ->
                                EpisodePageChip(epPageSize, state, activeEpPage).run { invoke(pi) }
                            }
                        }
                    }
                    // 当前页剧集按钮
                    val epPageStart = activeEpPage.intValue * epPageSize
                    // Both bounds are clamped to the list size, so subList cannot go out of range.
                    // With 120 episodes and a size of 50, page 2 gives 100 until 120 (20
                    // episodes). Page 3 gives 150, clamped to 120, which yields an empty slice
                    // instead of an exception.
                    val visibleEpisodes = state.activeEpisodes.subList(
                        epPageStart.coerceAtMost(state.activeEpisodes.size),
                        (epPageStart + epPageSize).coerceAtMost(state.activeEpisodes.size),
                    )
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().padding(2.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Gets the visible slice together with its offset epPageStart within
                        // activeEpisodes.
                        EpisodeFlowContent(
                            visibleEpisodes = visibleEpisodes,
                            epPageStart = epPageStart,
                            isSameHistorySource = isSameHistorySource,
                            history = history,
                            state = state,
                            railListState = railListState,
                            scope = scope,
                            firstEpisodeFocusRequester = firstEpisodeFocusRequester,
                            onPlayEpisode = onPlayEpisode,
                            playbackFilm = playbackFilm,
                            activeVodMatch = activeVodMatch,
                            activeSourceFocusRequester = activeSourceFocusRequester,
                            overviewRailFocusRequester = overviewRailFocusRequester
                        )
                    }
                }
            }
        }
    }
}
