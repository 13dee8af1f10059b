package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.ui.components.PosterCard

// Poster grid cells for the drama list; selecting a poster opens that drama.
internal fun LazyGridScope.dramaItems(
    dramas: List<VodDramaItem>,
    onSelectVodItem: (VodDramaItem) -> Unit,
) {
    // No key is given, so cells are identified by position; the index is ignored.
    itemsIndexed(dramas) { _, currentItem ->
        val currentFilm = currentItem.toPosterFilmCard()
        PosterCard(
            film = currentFilm,
            onClick = { onSelectVodItem(currentItem) },
            aspectRatio = 2f / 3f,
        )
    }
}
