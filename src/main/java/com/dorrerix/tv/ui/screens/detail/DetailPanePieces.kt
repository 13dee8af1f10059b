/*
 * Draws parts of the detail screen's right pane. VodDetailPaneContent puts the header and, while
 * showEpisodesSection is true, the episode section into one LazyColumn. It also adapts the
 * parent's three-argument onPlay into the five-argument callback those pieces take.
 * EpisodeFlowContent draws one page of episode chips and works out each chip's index in the full
 * episode list. It marks the history episode and starts it from the saved position. The
 * MutableStates, focus requesters and list states are all owned by the caller; these functions
 * only read or write them.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.NavPill
import com.dorrerix.tv.ui.components.PosterCard
import kotlinx.coroutines.CoroutineScope

/**
 * The right pane for a selected VOD item: its header (poster, facts, play and episode buttons)
 * and, while shown, the paged episode list. Playing hands the episodes and the chosen index and
 * position to onPlay.
 */
@Composable
internal fun VodDetailPaneContent(
    state: DetailUiState,
    listState: LazyListState,
    railListState: LazyListState,
    scope: CoroutineScope,
    backFocusRequester: FocusRequester,
    overviewRailFocusRequester: FocusRequester,
    onBack: () -> Unit,
    title: String,
    poster: String,
    score: String,
    year: String,
    type: String,
    area: String,
    remarks: String,
    actor: String,
    synopsis: String,
    director: String,
    isContinueSource: Boolean,
    continueHistory: WatchHistoryItem?,
    onPlay: (List<VodEpisode>, Int, Long) -> Unit,
    showEpisodesSection: MutableState<Boolean>,
    currentEpPage: MutableIntState,
    totalEpPages: Int,
    primaryPlayFocusRequester: FocusRequester,
    pendingFocusFirstEpisodeRequest: MutableState<Boolean>,
    focusFirstEpisodeTick: MutableIntState,
    epPageSize: Int,
    epItemFocusRequester: FocusRequester,
) {
    // The pieces below report the film and match they were given; onPlay already binds the real
    // ones, so these only carry the item's title and poster.
    val playbackFilm = FilmCard(title = title, poster = poster)
    // A null source key becomes an empty string, and with no selected item the id is 0. The
    // adapter below drops this value anyway.
    val match = VodMatchResult(sourceKey = state.activeSourceKey.orEmpty(), vodId = state.selectedVodItem?.id ?: 0L, vodName = title)
    // The film and match arguments are ignored, so only the episodes, index and start position
    // reach onPlay.
    val onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit =
        { _, _, episodes, index, startMs -> onPlay(episodes, index, startMs) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 6.dp, bottom = 44.dp),
    ) {
        // Fixed keys keep the header and the episode section as separate items, so the scroll
        // position holds when the section is added or removed.
        item(key = "vod_header") {
            DetailHeaderItem(
                state, remarks, railListState, scope, onBack, backFocusRequester, overviewRailFocusRequester,
                poster, title, synopsis, director, actor, score, year, type, area, isContinueSource, continueHistory,
                primaryPlayFocusRequester, onPlayEpisode, playbackFilm, match, showEpisodesSection, currentEpPage,
                pendingFocusFirstEpisodeRequest, focusFirstEpisodeTick,
            )
        }
        // Reading the state inside the list content rebuilds the items whenever it flips. The
        // header gets the same state object.
        if (showEpisodesSection.value) {
            item(key = "vod_episodes") {
                // A fresh EpisodeListItem is built on each composition of this item, and its
                // Content is then drawn.
                EpisodeListItem(
                    state, totalEpPages, currentEpPage, epPageSize, isContinueSource, continueHistory, railListState, scope,
                    epItemFocusRequester, onPlayEpisode, playbackFilm, match, backFocusRequester, overviewRailFocusRequester,
                ).run { Content() }
            }
        }
    }
}

/**
 * One page of episode chips. The watch-history episode is marked and resumes at its position;
 * the page's first chip takes the first-episode focus, and D-pad left from it returns to the rail.
 */
@Composable
internal fun EpisodeFlowContent(
    visibleEpisodes: List<VodEpisode>,
    epPageStart: Int,
    isSameHistorySource: Boolean,
    history: WatchHistoryItem?,
    state: DetailUiState,
    railListState: LazyListState,
    scope: CoroutineScope,
    firstEpisodeFocusRequester: FocusRequester?,
    onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    playbackFilm: FilmCard,
    activeVodMatch: VodMatchResult,
    activeSourceFocusRequester: FocusRequester,
    overviewRailFocusRequester: FocusRequester,
) {
    // -1 matches no chip, since indexes start at 0. Only a history entry from the same source
    // marks a chip.
    val historyEpisode = if (isSameHistorySource) history?.episode ?: -1 else -1
    val rowStart = remember { mutableStateOf(true) }
    // For example, with epPageStart 50, the chip at offset 3 is episode index 53. If its name is
    // blank it is labelled as episode 54, one-based.
    visibleEpisodes.forEachIndexed { offset, episode ->
        val index = epPageStart + offset
        var modifier: Modifier = Modifier
        // Only the page's first chip takes the first-episode focus requester and the left-key
        // handler; the other chips move focus the default way.
        if (offset == 0) {
            if (firstEpisodeFocusRequester != null) modifier = modifier.focusRequester(firstEpisodeFocusRequester)
            modifier = modifier.onPreviewKeyEvent(
                RowStartFocusLeftRailKeyHandler(rowStart, state, activeSourceFocusRequester, overviewRailFocusRequester, railListState, scope),
            )
        }
        // The index passed on is into state.activeEpisodes, the full list, not into this page. The
        // history chip starts from progress × 1000: for example, 83.5 becomes 83,500 ms. Every
        // other chip starts at 0.
        NavPill(
            text = episode.name.ifBlank { "第${index + 1}集" },
            selected = index == historyEpisode,
            onClick = {
                val startMs = if (index == historyEpisode) ((history?.progress ?: 0.0) * 1000).toLong() else 0L
                onPlayEpisode(playbackFilm, activeVodMatch, state.activeEpisodes, index, startMs)
            },
            modifier = modifier,
        )
    }
}

/** A VOD search result as a poster; clicking it opens the item. */
@Composable
internal fun SourceResultItem(item: VodDramaItem, onClick: () -> Unit) {
    // The search result is turned into a poster film card, so it shares PosterCard's look and
    // focus handling.
    PosterCard(film = item.toPosterFilmCard(), onClick = onClick)
}
