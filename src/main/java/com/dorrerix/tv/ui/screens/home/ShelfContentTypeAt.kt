/*
 * Turns a per-shelf content-type function into an index lookup; indices outside shelves throw.
 */
package com.dorrerix.tv.ui.screens.home

import com.dorrerix.tv.data.api.TvShelf

internal class ShelfContentTypeAt(
    private val contentType: (TvShelf) -> Any?,
    private val shelves: List<TvShelf>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(shelves[index])
}
