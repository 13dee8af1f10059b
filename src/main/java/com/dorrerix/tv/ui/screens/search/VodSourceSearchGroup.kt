/*
 * Pairs one VOD source with its search outcome; a new group starts as loading, with no items and
 * no error.
 */
package com.dorrerix.tv.ui.screens.search

import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo

data class VodSourceSearchGroup(
    val source: VodSourceInfo,
    val loading: Boolean = true,
    val items: List<VodDramaItem> = emptyList(),
    val error: String? = null,
)
