/*
 * Renders the shelf at idx as a padded column with a header above a horizontally scrolling row of
 * cards. The header offers an action only when some channel in state has a path equal to the
 * shelf's channel. The row's contents come from ShelfRowContent, which sends card clicks to
 * onOpenDetail.
 */
package com.dorrerix.tv.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.TvShelf
import com.dorrerix.tv.ui.components.EdgePaddedLazyRow

@Composable
internal fun ShelfItemContent(
    state: HomeUiState,
    onSelectChannel: (TvChannel) -> Unit,
    onOpenDetail: (FilmCard) -> Unit,
    shelves: List<TvShelf>,
    idx: Int,
) {
    val shelf = shelves[idx]
    Column(modifier = Modifier.padding(top = 4.dp, bottom = 20.dp)) {
        // The "more" action is only shown when the shelf belongs to a known channel.
        val channel = state.data.channels.firstOrNull { it.path == shelf.channel }
        ShelfHeader(
            title = shelf.title,
            actionLabel = if (channel != null) "更多 ›" else null,
            onAction = remember(channel, onSelectChannel) { SelectChannelAction(channel, onSelectChannel) },
        )
        EdgePaddedLazyRow(
            horizontalPadding = 48.dp,
            verticalPadding = 20.dp,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            items = remember(shelf, onOpenDetail) { ShelfRowContent(shelf, onOpenDetail) },
        )
    }
}
