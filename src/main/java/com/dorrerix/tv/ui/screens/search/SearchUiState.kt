/*
 * Holds one immutable snapshot of search screen state: paged site results, per-source resource
 * search progress, QR fields and remote search signals, with getters that recompute on every read.
 */
package com.dorrerix.tv.ui.screens.search

import com.dorrerix.tv.data.api.FilmCard

data class SearchUiState(
    val query: String = "",
    val activeTab: SearchResultTab = SearchResultTab.SITE,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val results: List<FilmCard> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val total: Long = 0L,
    val error: String? = null,
    val allResourcesLoading: Boolean = false,
    val sourcesDone: Int = 0,
    val sourcesTotal: Int = 0,
    val sourceGroups: List<VodSourceSearchGroup> = emptyList(),
    val allResourcesMessage: String? = null,
    val qrMode: Boolean = false,
    val qrUrl: String = "",
    val qrStatus: String = "idle",
    val qrError: String? = null,
    val qrMessage: String? = null,
    val remoteSearchToken: Long = 0L,
    val pendingOpenFilm: RemoteOpenFilmEvent? = null,
) {
    /**
     * With defaults page 1 and totalPages 1 this is false; page 2 of 3 gives true.
     */
    val hasMore: Boolean get() = page < totalPages
    val allResourcesTotalItems: Int get() = sourceGroups.sumOf { it.items.size }
    /**
     * Two groups holding 3 and 0 items give a total of 3 but a count of 1.
     */
    val nonEmptySourceGroupCount: Int get() = sourceGroups.count { it.items.isNotEmpty() }
}
