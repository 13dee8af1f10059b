package com.dorrerix.tv.ui.screens.profile

import com.dorrerix.tv.data.api.FavoriteItem

internal class FavoriteGridContentType(
    private val items: List<FavoriteItem>,
) : (Int) -> Any? {
    // Favorites carry no content type; the item is still looked up by index
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
