/*
 * Shows the all-resources search results as one vertically scrolling list with one row per source
 * group, and hands each row's drawing to SearchResultRow. The caller owns the scroll state, the
 * visible groups and the focus requester. The first non-empty group key, the open callback and the
 * focus requester go unchanged to every row.
 */
package com.dorrerix.tv.ui.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo

/**
 * Scroll position lives in the caller's LazyListState, so the list keeps its place across
 * recompositions only while that same state object is passed in.
 */
@Composable
internal fun SearchAllResourcesContent(
    allResourcesListState: LazyListState,
    visibleGroups: List<VodSourceSearchGroup>,
    firstNonEmptyGroupKey: String?,
    onOpenVodItem: (source: VodSourceInfo, item: VodDramaItem) -> Unit,
    firstResultFocusRequester: FocusRequester
) {
    // Item keys come from source.key and must be unique across visibleGroups, because LazyColumn
    // throws on a duplicate key. Keyed items keep each row's state with its source when groups are
    // added, removed or reordered.
    LazyColumn(
        state = allResourcesListState,
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        contentPadding = PaddingValues(top = 6.dp, bottom = 32.dp)
    ) {
        // Each source group is keyed by its source key
        items(
            count = visibleGroups.size,
            key = { index -> visibleGroups[index].source.key }
        ) { index ->
            SearchResultRow(
                group = visibleGroups[index],
                firstNonEmptyGroupKey = firstNonEmptyGroupKey,
                onOpenVodItem = onOpenVodItem,
                firstResultFocusRequester = firstResultFocusRequester
            )
        }
    }
}
