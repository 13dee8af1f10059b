/*
 * Renders the on-demand detail view as a lazy column with a header item and an optional
 * episode-picker item. All mutable state (picker visibility, current page, pending-focus flag and
 * tick) is hoisted into the caller and only read or written here. The header shows metadata and
 * three buttons: play or resume, open the picker, and close back to source results. The picker
 * slices the active episode list into pages of epPageSize. Passed-in focus requesters link the
 * buttons, the episode row and the overview rail for D-pad navigation.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.max
import kotlin.math.min

/**
 * Stateless apart from the hoisted holders it mutates, so every value it shows comes from
 * parameters or state.activeEpisodes.
 */
@Composable
private fun VodPanels(
    resourceDetailListState: LazyListState,
    state: DetailUiState,
    displayRemarks: String,
    railListState: LazyListState,
    scope: CoroutineScope,
    onBackToSourceResults: () -> Unit,
    displayPoster: String,
    displayTitle: String,
    displayRate: String,
    displayYear: String,
    displayType: String,
    displayArea: String,
    displayBlurb: String,
    displayDirector: String,
    displayActor: String,
    isSameHistorySource: Boolean,
    history: WatchHistoryItem?,
    onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    playbackFilm: FilmCard,
    activeVodMatch: VodMatchResult?,
    showEpisodesSection: MutableState<Boolean>,
    activeEpPage: MutableIntState,
    totalEpPages: Int,
    activeSourceFocusRequester: FocusRequester,
    overviewRailFocusRequester: FocusRequester,
    primaryPlayFocusRequester: FocusRequester,
    pendingFocusFirstEpisode: MutableState<Boolean>,
    focusFirstEpisodeTick: MutableIntState,
    epPageSize: Int,
    firstEpisodeFocusRequester: FocusRequester,
) {
    val currentEpisodes = state.activeEpisodes
    // Used as a zero-based position in currentEpisodes, since it is clamped to lastIndex and
    // compared with pageStart + offset. It is -1 when there is no history or when the history
    // belongs to another source, which switches off both resume and the episode marker.
    val historyEpisodeIndex = if (isSameHistorySource) {
        history?.episode ?: -1
    } else {
        -1
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = resourceDetailListState,
        contentPadding = PaddingValues(top = 6.dp, bottom = 44.dp),
    ) {
        // Fixed keys keep the header and the episode section as distinct lazy items, so toggling
        // the picker does not recreate the header.
        item(key = "vod_header") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(displayTitle, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // Blank fields are dropped before joining, so no separator is left dangling; rate
                // "8.1", blank year and type "Drama" give "8.1 · Drama".
                Text(
                    listOf(displayRate, displayYear, displayType, displayArea, displayRemarks)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                )
                // Director is capped at one line and actors at two, while the blurb is always
                // shown with up to four lines.
                if (displayDirector.isNotBlank()) {
                    Text("导演：$displayDirector", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (displayActor.isNotBlank()) {
                    Text("主演：$displayActor", maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Text(displayBlurb, maxLines = 4, overflow = TextOverflow.Ellipsis)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Does nothing without an active match or with no episodes. Otherwise coerceIn
                    // turns -1 into 0, starting from the first episode, and a stale history
                    // episode of 12 with 10 episodes into 9. Playback always starts at position
                    // 0L.
                    Button(
                        onClick = {
                            val match = activeVodMatch ?: return@Button
                            if (currentEpisodes.isEmpty()) return@Button
                            val index = historyEpisodeIndex.coerceIn(0, currentEpisodes.lastIndex)
                            onPlayEpisode(playbackFilm, match, currentEpisodes, index, 0L)
                        },
                        modifier = Modifier
                            .focusRequester(primaryPlayFocusRequester)
                            .focusProperties { up = overviewRailFocusRequester },
                    ) {
                        // The resume label depends only on historyEpisodeIndex, so it appears even
                        // when the episode list is empty.
                        Text(if (historyEpisodeIndex >= 0) "继续播放" else "播放")
                    }
                    // Every press reopens the picker on page 0. It raises the pending flag and
                    // increments the tick, which pair with firstEpisodeFocusRequester on the first
                    // visible episode.
                    Button(
                        onClick = {
                            showEpisodesSection.value = true
                            activeEpPage.intValue = 0
                            pendingFocusFirstEpisode.value = true
                            focusFirstEpisodeTick.intValue += 1
                        },
                    ) {
                        Text("选集")
                    }
                    // The callback runs first, then a coroutine scrolls the rail back to its first
                    // item. That scroll finishes after the click handler returns.
                    Button(
                        onClick = {
                            onBackToSourceResults()
                            scope.launch { railListState.scrollToItem(0) }
                        },
                        modifier = Modifier
                            .focusRequester(activeSourceFocusRequester)
                            .focusProperties { up = overviewRailFocusRequester },
                    ) {
                        Text("关闭")
                    }
                }
            }
        }

        // The section item exists only while showEpisodesSection is true. Reading .value here
        // makes the list content recompose when it changes.
        if (showEpisodesSection.value) item(key = "vod_episodes") {
            // Page 2 with epPageSize 30 gives pageStart 60 and episodes 60–89. The last page may
            // hold fewer, and a page past the end yields an empty row.
            val pageStart = activeEpPage.intValue * epPageSize
            val pageEpisodes = currentEpisodes.drop(pageStart).take(epPageSize)

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("选集", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // Previous clamps at page 0 and is disabled on the first page or when there is
                    // only one page.
                    Button(
                        onClick = { activeEpPage.intValue = max(0, activeEpPage.intValue - 1) },
                        enabled = totalEpPages > 1 && activeEpPage.intValue > 0,
                    ) {
                        Text("上一批")
                    }
                    // Next clamps at the last page and is enabled only when there is a later page
                    // to move to.
                    Button(
                        onClick = { activeEpPage.intValue = min(totalEpPages - 1, activeEpPage.intValue + 1) },
                        enabled = totalEpPages > 1 && activeEpPage.intValue < totalEpPages - 1,
                    ) {
                        Text("下一批")
                    }
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys are absolute episode indices, so they stay unique and stable across
                    // pages.
                    itemsIndexed(pageEpisodes, key = { offset, _ -> pageStart + offset }) { offset, episode ->
                        val index = pageStart + offset
                        Button(
                            onClick = {
                                val match = activeVodMatch ?: return@Button
                                onPlayEpisode(playbackFilm, match, currentEpisodes, index, 0L)
                            },
                            modifier = Modifier
                                .widthIn(min = 108.dp, max = 140.dp)
                                .then(
                                    if (offset == 0) {
                                        Modifier.focusRequester(firstEpisodeFocusRequester)
                                    } else {
                                        Modifier
                                    },
                                )
                                .focusProperties {
                                    // From any episode, up goes to the close button and down goes
                                    // to the overview rail.
                                    up = activeSourceFocusRequester
                                    down = overviewRailFocusRequester
                                },
                        ) {
                            Text(
                                text = if (index == historyEpisodeIndex) "▶ ${episode.name}" else episode.name,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
