package com.dorrerix.tv.ui.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.ui.components.GlassSecondaryButton
import com.dorrerix.tv.ui.components.NavPill
import com.dorrerix.tv.ui.components.PosterCard
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.screens.detail.toPosterFilmCard
import com.dorrerix.tv.ui.theme.DorrerixColors

/** One key of the search keyboard. */
@Composable
internal fun KeyButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    NavPill(text = label, selected = false, onClick = onClick, modifier = modifier.fillMaxWidth())
}

/** The word on a button of the search panel, padded as the 手机扫码 button's row. */
@Composable
internal fun SearchButtonLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 9.dp),
        fontSize = 12.5.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

/** A VOD item in an all-resources row, as a poster. */
@Composable
internal fun SearchResultCard(item: VodDramaItem, focusRequester: FocusRequester?, onClick: () -> Unit) {
    PosterCard(
        film = item.toPosterFilmCard(),
        onClick = onClick,
        modifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
    )
}

/** The spinner under the site results while the next page loads. */
@Composable
internal fun SearchLoadMoreFooter(isLoading: Boolean) {
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        if (isLoading) TvLoadingIndicator(size = 28.dp, strokeWidth = 2.dp)
    }
}

@Composable
private fun SearchMessage(text: String, content: @Composable () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = DorrerixColors.textMuted, fontSize = 15.sp)
        content()
    }
}

/** The site tab by phase: the spinner, no results (with a way to all resources), or the grid. */
@Composable
internal fun SiteSearchResults(
    phase: String,
    state: SearchUiState,
    onSelectTab: (SearchResultTab) -> Unit,
    resultGridState: LazyGridState,
    onOpenDetail: (FilmCard) -> Unit,
    firstResultFocusRequester: FocusRequester,
) {
    when (phase) {
        "loading" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { TvLoadingIndicator() }
        "empty" -> SearchMessage(state.error ?: "站内没有找到「${state.query}」") {
            GlassSecondaryButton(text = "搜索全部资源", onClick = { onSelectTab(SearchResultTab.ALL_RESOURCES) })
        }
        else -> SearchResultsContent(resultGridState, state, onOpenDetail, firstResultFocusRequester)
    }
}

/** The all-resources tab by phase: a hint, the spinner, no results, or one row per source. */
@Composable
internal fun AllResourcesSearchResults(
    phase: String,
    visibleGroups: List<VodSourceSearchGroup>,
    listState: LazyListState,
    onOpenVodItem: (VodSourceInfo, VodDramaItem) -> Unit,
    firstResultFocusRequester: FocusRequester,
) {
    when (phase) {
        "idle" -> SearchMessage("输入片名，同时检索所有资源站")
        "loading" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { TvLoadingIndicator() }
        "empty" -> SearchMessage("各资源站均未找到相关资源")
        else -> SearchAllResourcesContent(
            listState,
            visibleGroups,
            visibleGroups.firstOrNull { it.items.isNotEmpty() }?.source?.key,
            onOpenVodItem,
            firstResultFocusRequester,
        )
    }
}
