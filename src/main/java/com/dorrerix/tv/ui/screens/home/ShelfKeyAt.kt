package com.dorrerix.tv.ui.screens.home

import com.dorrerix.tv.data.api.TvShelf

/** Maps a list index to the key of the shelf at that index. */
internal class ShelfKeyAt(
    private val key: (TvShelf) -> Any,
    private val shelves: List<TvShelf>,
) : (Int) -> Any {
    /**
     * The index must lie within shelves, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(shelves[index])
}
