/*
 * Adapts a per-favorite span function into the index-only span callback a lazy grid takes, passing
 * the scope along.
 */
package com.dorrerix.tv.ui.screens.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dorrerix.tv.data.api.FavoriteItem

internal class FavoriteGridSpan(
    private val span: (LazyGridItemSpanScope, Int, FavoriteItem) -> GridItemSpan,
    private val items: List<FavoriteItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, or the list lookup throws before span runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
