/*
 * Shows the profile's favorites as an adaptive poster grid, turning each FavoriteItem into a
 * FilmCard for PosterCard. The shared manageMode flag decides whether a click opens or deletes a
 * favorite, and it also puts a delete badge on each card. While more favorites are loading, a
 * full-width spinner footer is added after the items.
 */
package com.dorrerix.tv.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.components.PosterCard

/**
 * The caller owns favGridState and manageMode, and reading manageMode.value here makes the grid
 * recompose when the flag flips.
 */
@Composable
internal fun FavoritesGridContent(
    favGridState: LazyGridState,
    uiState: ProfileUiState,
    onDeleteFavorite: (FavoriteItem) -> Unit,
    onOpenFavorite: (FavoriteItem) -> Unit,
    manageMode: MutableState<Boolean>,
) {
    // Adaptive(116.dp) fits as many columns as the width allows: 400dp minus 40dp padding leaves
    // 360dp, and (360 + 16) / (116 + 16) is about 2.8, so 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(116.dp),
        modifier = Modifier.fillMaxSize(),
        state = favGridState,
        contentPadding = PaddingValues(
            start = 20.dp,
            top = 26.dp,
            end = 20.dp,
            bottom = 34.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        itemsIndexed(
            uiState.favorites,
            key = { _, fav -> "${fav.id}_${fav.contentId}_${fav.doubanId}_${fav.title}" },
        ) { _, item ->
            Box {
                // contentId becomes the card id, so the card refers to the content rather than to
                // the favorite record.
                PosterCard(
                    film = FilmCard(
                        id = item.contentId,
                        doubanId = item.doubanId,
                        title = item.title,
                        rate = item.rate,
                        year = item.year,
                        poster = item.cover,
                        mediaType = item.mediaType,
                    ),
                    onClick = {
                        // In manage mode a click removes the favorite instead of opening it
                        if (manageMode.value) {
                            onDeleteFavorite(item)
                        } else {
                            onOpenFavorite(item)
                        }
                    },
                    aspectRatio = 2 / 3f,
                )
                if (manageMode.value) {
                    // Aligning the badge to TopEnd inside the Box overlays it on the poster's
                    // corner.
                    ManageDeleteBadge(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
                }
            }
        }
        if (uiState.favLoadingMore) {
            item(
                key = "fav_footer",
                span = { GridItemSpan(maxLineSpan) },
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
