/*
 * Wraps one favorite's click as a function object that either deletes or opens that favorite,
 * depending on manage mode.
 */
package com.dorrerix.tv.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.dorrerix.tv.data.api.FavoriteItem

internal class FavoriteClickAction(
    private val onDeleteFavorite: (FavoriteItem) -> Unit,
    private val fav: FavoriteItem,
    private val onOpenFavorite: (FavoriteItem) -> Unit,
    private val manageMode: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reads manageMode at click time, so a toggle affects the next click without a new instance.
     */
    override fun invoke() = if (manageMode.value) onDeleteFavorite(fav) else onOpenFavorite(fav)
}
