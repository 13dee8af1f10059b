/*
 * Chooses what the detail screen's pane shows from a pane key: "overview" gets the film overview,
 * a key starting with "source_results:" gets the search results for the active source, and any
 * other key gets the detail of the selected VOD item. The class holds UI state, list and grid
 * states, focus requesters and callbacks supplied by the caller, and hands each branch only the
 * subset it needs. The resource detail branch merges `vodDetail` over the selected list item,
 * falls back to `currentFilm`, and wraps playback so `onPlayEpisode` receives a film card and
 * match result built from those merged values. Episode-section, page and first-episode-focus
 * values are passed as mutable state objects, so the child reads and writes the same state the
 * caller owns.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.ProvideEdgePaddingBringIntoView
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.theme.DorrerixColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; every value comes from the constructor, so a new instance with fresh
 * values is needed for the pane to reflect changed state or callbacks.
 */
class DetailPaneContent(
    private val state: DetailUiState,
    private val currentFilm: FilmCard,
    private val overviewListState: LazyListState,
    private val history: WatchHistoryItem?,
    private val railListState: LazyListState,
    private val scope: CoroutineScope,
    private val onQuickPlayFromOverview: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val currentDetail: FilmDetailData?,
    private val onOpenRelated: (FilmCard) -> Unit,
    private val overviewPlayFocusRequester: FocusRequester,
    private val activeSourceFocusRequester: FocusRequester,
    private val overviewRailFocusRequester: FocusRequester,
    private val sourceGridState: LazyGridState,
    private val onSelectVodItem: (VodDramaItem) -> Unit,
    private val resourceDetailListState: LazyListState,
    private val onBackToSourceResults: () -> Unit,
    private val isSameHistorySource: Boolean,
    private val onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    private val showEpisodesSectionState: MutableState<Boolean>,
    private val activeEpPageState: MutableIntState,
    private val totalEpPages: Int,
    private val primaryPlayFocusRequester: FocusRequester,
    private val pendingFocusFirstEpisodeState: MutableState<Boolean>,
    private val focusFirstEpisodeTickState: MutableIntState,
    private val epPageSize: Int,
    private val firstEpisodeFocusRequester: FocusRequester,
) {

    /**
     * The branches are checked in order: an exact "overview" match first, then the
     * "source_results:" prefix, and anything else is treated as a resource detail key.
     * `animatedContentScope` is not read in this body.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, pane: String) {
        when {
            pane == "overview" -> {
                ProvideEdgePaddingBringIntoView(horizontal = 24.dp, vertical = 36.dp) {
                    // When the film detail has not loaded, `currentDetail` is null and a
                    // `FilmDetailData` built from `currentFilm` is passed instead, so the overview
                    // always gets a non-null detail.
                    OverviewLazyColumn(
                        state = state,
                        currentFilm = currentFilm,
                        overviewListState = overviewListState,
                        history = history,
                        railListState = railListState,
                        scope = scope,
                        overviewPlayFocusRequester = overviewPlayFocusRequester,
                        activeSourceFocusRequester = activeSourceFocusRequester,
                        overviewRailFocusRequester = overviewRailFocusRequester,
                        onQuickPlayFromOverview = onQuickPlayFromOverview,
                        onToggleFavorite = onToggleFavorite,
                        currentDetail = currentDetail ?: FilmDetailData(currentFilm),
                        onOpenRelated = onOpenRelated,
                    )
                }
            }

            // Only the prefix is tested and the text after the colon is not read here; the header
            // takes the source from state instead.
            pane.startsWith("source_results:") -> {
                // The header name falls back from the source's name to its key, then to an empty
                // string when neither is set.
                val sourceName = state.activeSource?.name ?: state.activeSourceKey ?: ""
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = sourceName,
                            color = DorrerixColors.textPrimary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The subtitle picks one of three messages: a searching notice with the
                        // film title, the result count when results exist, or an echo of the
                        // search keyword when there are none.
                        Text(
                            text = when {
                                state.sourceSearching -> "正在搜索「${currentFilm.title}」…"
                                state.activeSourceResults.isNotEmpty() ->
                                    "共 ${state.activeSourceResults.size} 项结果"
                                else -> "关键词「${currentFilm.title}」"
                            },
                            color = DorrerixColors.textMuted,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Same precedence as the subtitle: while `sourceSearching` is true the loading
                    // indicator is shown even if `activeSourceResults` still holds items.
                    if (state.sourceSearching) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            TvLoadingIndicator()
                        }
                    } else if (state.activeSourceResults.isEmpty()) {
                        // With no results, `sourceError` is shown when set; otherwise a not-found
                        // message naming the film title is shown.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = state.sourceError
                                    ?: "该线路下暂未搜索到「${currentFilm.title}」相关资源",
                                color = DorrerixColors.textMuted,
                                fontSize = 15.sp,
                            )
                        }
                    } else {
                        ProvideEdgePaddingBringIntoView(
                            horizontal = 22.dp,
                            vertical = 32.dp,
                        ) {
                            // A new `SourceResultsGridContent` is built on each recomposition and
                            // invoked at once. The grid's scroll position survives recomposition
                            // because it lives in `sourceGridState`.
                            SourceResultsGridContent(
                                state = state,
                                sourceGridState = sourceGridState,
                                onSelectVodItem = onSelectVodItem,
                            ).invoke()
                        }
                    }

                }
            }

            else -> {
                // Without a selected VOD item this branch returns early and draws nothing in the
                // pane.
                val selectedVod = state.selectedVodItem ?: return
                val detail = state.vodDetail
                // A missing key becomes an empty string. That string is used as the source name
                // fallback and as `sourceKey` in the match result below.
                val activeSourceKey = state.activeSourceKey ?: ""
                val sourceName = state.activeSource?.name ?: activeSourceKey
                // A blank detail name falls back to the list item's name. The poster chain below
                // uses `ifBlank` on the detail fields. For example, detail pic "" and picSlide
                // "a.jpg" resolve to "a.jpg".
                val title = detail?.name?.takeIf { it.isNotBlank() } ?: selectedVod.name
                // 海报依次回退：详情 pic → 详情 picSlide → 条目 pic → 条目 picSlide → 影片海报
                val poster = detail?.pic
                    ?.ifBlank { detail.picSlide }
                    ?.ifBlank { selectedVod.pic }
                    ?.ifBlank { selectedVod.picSlide }
                    ?.ifBlank { currentFilm.poster }
                    ?: selectedVod.pic.ifBlank { selectedVod.picSlide }.ifBlank { currentFilm.poster }
                // 空、"0"、"0.0" 视为无评分
                val score = (detail?.score?.takeIf { it.isNotBlank() } ?: selectedVod.score)
                    .trim()
                    .takeIf { it.isNotEmpty() && it != "0" && it != "0.0" }
                    .orEmpty()
                // Each of these fields uses the same rule: a null or blank detail value falls back
                // to the list item's value. For example, a detail year of " " yields
                // `selectedVod.year`.
                val remarks = detail?.remarks?.takeIf { it.isNotBlank() } ?: selectedVod.remarks
                val year = detail?.year?.takeIf { it.isNotBlank() } ?: selectedVod.year
                val area = detail?.area?.takeIf { it.isNotBlank() } ?: selectedVod.area
                val type = detail?.type?.takeIf { it.isNotBlank() } ?: selectedVod.type
                val director = detail?.director?.takeIf { it.isNotBlank() } ?: selectedVod.director
                val actor = detail?.actor?.takeIf { it.isNotBlank() } ?: selectedVod.actor
                val blurb = detail?.blurb?.takeIf { it.isNotBlank() } ?: selectedVod.blurb
                // The merged blurb is cleaned first; if the cleaned text is blank, the film's own
                // synopsis is used.
                val synopsis = cleanVodBlurb(blurb).takeIf { it.isNotBlank() } ?: currentFilm.synopsis
                // Identifies the chosen source and VOD id for playback, using the merged title
                // rather than the list item's raw name.
                val selectedResult = VodMatchResult(
                    sourceKey = activeSourceKey,
                    sourceName = sourceName,
                    vodId = selectedVod.id,
                    vodName = title,
                )
                // Keeps the film card's other fields and replaces only title, poster and backdrop.
                // A blank merged title or poster keeps the film's value. The backdrop stays as the
                // film's own unless that is blank, in which case it takes the merged poster.
                val resourceFilm = currentFilm.copy(
                    title = title.takeIf { it.isNotBlank() } ?: currentFilm.title,
                    poster = poster.takeIf { it.isNotBlank() } ?: currentFilm.poster,
                    backdrop = currentFilm.backdrop.takeIf { it.isNotBlank() } ?: poster,
                )
                // 与 Overview 一致：24/36
                ProvideEdgePaddingBringIntoView(horizontal = 24.dp, vertical = 36.dp) {
                    // Back navigation targets `activeSourceFocusRequester` and returns to the
                    // results via `onBackToSourceResults`. Continue history is passed only when
                    // `isSameHistorySource` is true, so other sources get null. `onPlay` adds
                    // `resourceFilm` and `selectedResult` to the episode list, index and start
                    // time supplied by the child.
                    VodDetailPaneContent(
                        state = state,
                    listState = resourceDetailListState,
                    railListState = railListState,
                    scope = scope,
                    backFocusRequester = activeSourceFocusRequester,
                    overviewRailFocusRequester = overviewRailFocusRequester,
                    onBack = onBackToSourceResults,
                    title = title,
                    poster = poster,
                    score = score,
                    year = year,
                    type = type,
                    area = area,
                    remarks = remarks,
                    actor = actor,
                    synopsis = synopsis,
                    director = director,
                    isContinueSource = isSameHistorySource,
                    continueHistory = if (isSameHistorySource) history else null,
                    onPlay = { episodes, epIdx, startMs ->
                        onPlayEpisode(resourceFilm, selectedResult, episodes, epIdx, startMs)
                    },
                    showEpisodesSection = showEpisodesSectionState,
                    currentEpPage = activeEpPageState,
                    totalEpPages = totalEpPages,
                    primaryPlayFocusRequester = primaryPlayFocusRequester,
                    pendingFocusFirstEpisodeRequest = pendingFocusFirstEpisodeState,
                    focusFirstEpisodeTick = focusFirstEpisodeTickState,
                    epPageSize = epPageSize,
                    epItemFocusRequester = firstEpisodeFocusRequester,
                    )
                }
            }
        }
    }
}
