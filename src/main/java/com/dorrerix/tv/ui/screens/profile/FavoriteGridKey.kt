/*
 * Adapts a key function that takes index and favorite into an index-only key by looking up
 * items[index].
 */
package com.dorrerix.tv.ui.screens.profile

import com.dorrerix.tv.data.api.FavoriteItem

internal class FavoriteGridKey(
    private val key: (Int, FavoriteItem) -> String,
    private val items: List<FavoriteItem>,
) : (Int) -> String {
    override fun invoke(index: Int) = key(index, items[index])
}
