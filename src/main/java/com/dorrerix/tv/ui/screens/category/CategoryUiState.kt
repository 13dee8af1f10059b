/*
 * Immutable state for a category listing: channel, filter selections, paging, loaded items and
 * loading or error flags, with defaults that start in a loading state.
 */
package com.dorrerix.tv.ui.screens.category

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilterPresets
import com.dorrerix.tv.data.api.TvChannel

data class CategoryUiState(
    val channelPath: String = "dian-ying",
    val channelTitle: String = "电影",
    val channels: List<TvChannel> = emptyList(),
    val filters: FilterPresets = FilterPresets(),
    val selectedGenre: String = "",
    val selectedRegion: String = "",
    val selectedYear: String = "",
    val selectedSort: String = "",
    val page: Int = 1,
    val totalPages: Int = 1,
    val total: Long = 0,
    val items: List<FilmCard> = emptyList(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
) {
    /**
     * For example, page 2 of 5 gives true, while the defaults of 1 and 1 give false.
     */
    val hasMore: Boolean get() = page < totalPages
    /**
     * Blank selections count as unset, so only a non-blank choice makes this true.
     */
    val hasActiveFilters: Boolean
        get() = selectedGenre.isNotBlank() ||
            selectedRegion.isNotBlank() ||
            selectedYear.isNotBlank() ||
            selectedSort.isNotBlank()
}
