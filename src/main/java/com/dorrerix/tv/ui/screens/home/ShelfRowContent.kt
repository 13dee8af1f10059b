/*
 * Fills a lazy row with one card per film in the shelf, each keyed through FilmShelfKey and given
 * a null content type. A layout of exactly "landscape" selects LandscapeCard; any other value
 * selects PosterCard, and both pass their clicks to onOpenDetail.
 */
package com.dorrerix.tv.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvShelf
import com.dorrerix.tv.ui.components.LandscapeCard
import com.dorrerix.tv.ui.components.PosterCard

internal class ShelfRowContent(
    private val shelf: TvShelf,
    private val onOpenDetail: (FilmCard) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        val items = shelf.items
        // Built once per invoke and shared by the key lambda for every item.
        val itemKey = FilmShelfKey(shelf)
        listScope.items(
            count = items.size,
            key = { idx -> itemKey(items[idx]) },
            contentType = { idx -> NullContentType(items[idx]) },
            itemContent = { idx ->
                val item = items[idx]
                if (shelf.layout == "landscape") {
                    val onClk = remember(onOpenDetail, item) { OpenFilmDetailAction(onOpenDetail, item) }
                    // The subtitle joins at most two genres, so [Drama, Crime, War] gives "Drama ·
                    // Crime"; a blank backdrop falls back to the poster URL.
                    LandscapeCard(
                        title = item.title,
                        subtitle = item.genres.take(2).joinToString(" · "),
                        imageUrl = item.backdrop.ifBlank { item.poster },
                        rate = item.rate,
                        onClick = onClk,
                    )
                } else {
                    val onClk = remember(onOpenDetail, item) { OpenFilmDetailFromShelfAction(onOpenDetail, item) }
                    PosterCard(film = item, onClick = onClk)
                }
            },
        )
    }
}
