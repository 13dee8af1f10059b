/*
 * Builds the home screen's vertical lazy list. Row 0 is always the hero banner. An optional
 * continue-watching row follows, then one row per shelf in the UI state. The class only holds its
 * inputs, and calling the instance as a composable emits the list.
 */
package com.dorrerix.tv.ui.screens.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.WatchHistoryItem

import kotlinx.coroutines.CoroutineScope

/**
 * Inputs are held as constructor fields so invoke() takes no parameters. heroIndex is a shared
 * state holder that is passed on unchanged to the hero content.
 */
class HomeLazyColumnContent(
    private val listState: LazyListState,
    private val currentHero: FilmCard?,
    private val state: HomeUiState,
    private val memberName: String?,
    private val onSelectChannel: (TvChannel) -> Unit,
    private val onOpenSearch: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val scope: CoroutineScope,
    private val onQuickPlay: (FilmCard) -> Unit,
    private val onOpenDetail: (FilmCard) -> Unit,
    private val heroList: List<FilmCard>,
    private val heroIndex: MutableIntState,
    private val onResumeHistory: (WatchHistoryItem) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The item builder is remembered against every input, so it is rebuilt only when one of
        // them stops being equal. heroIndex is a state holder, so a change to its value alone does
        // not rebuild it. The list leaves 48 dp of space after the last row.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 48.dp),
            content = remember(currentHero, state, memberName, onSelectChannel, onOpenSearch, onOpenProfile, scope, listState, onQuickPlay, onOpenDetail, heroList, heroIndex, onResumeHistory) {
                {
                    // HeroBanner 作为第一个 item
                    item(key = "hero") {
                        // The hero is always at index 0 with key hero, so listState index 0 always
                        // refers to this row.
                        HomeHeroContent(
                            currentHero = currentHero,
                            state = state,
                            memberName = memberName,
                            onSelectChannel = onSelectChannel,
                            onOpenSearch = onOpenSearch,
                            onOpenProfile = onOpenProfile,
                            scope = scope,
                            listState = listState,
                            heroList = heroList,
                            onQuickPlay = onQuickPlay,
                            onOpenDetail = onOpenDetail,
                            heroIndex = heroIndex
                        ).Render()
                    }

                    // This row is added only when there is history, so shelves start at index 1 or
                    // 2. For example, with history and three shelves the list has five items.
                    if (state.data.continueWatching.isNotEmpty()) {
                        item(key = "continue") {
                            HomeContinueWatchingItem(state, onResumeHistory, onOpenProfile)
                        }
                    }

                    val shelves = state.data.shelves
                    // Keys come from shelf ids and must be unique across the whole list, including
                    // against hero and continue, or LazyColumn throws. A null contentType puts
                    // every shelf in one reuse pool.
                    items(shelves.size, key = { shelves[it].id }, contentType = { null }) { index ->
                        ShelfItemContent(state, onSelectChannel, onOpenDetail, shelves, index)
                    }
                }
            }
        )
    }
}
