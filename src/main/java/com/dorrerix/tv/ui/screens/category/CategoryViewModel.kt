/*
 * Holds the state of one channel's film grid: the channel, its filter options, the chosen filters,
 * and the pages of films fetched from the repository, all published through one StateFlow. init
 * must run first; it clears the previous channel's state, fetches the channel list and filter
 * options, then loads page 1. Each filter change goes through loadPage with a reset, which cancels
 * the running load and starts again at page 1. loadMore appends the next page and skips films
 * already listed.
 */
package com.dorrerix.tv.ui.screens.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CategoryViewModel(
    private val repository: DorrerixRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CategoryUiState())
    val uiState: StateFlow<CategoryUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest page load so that a reset can cancel an older load before a new one starts.
     */
    private var loadJob: Job? = null

    fun init(channelPath: String, channelTitle: String) {
        // Clears the filters and list from any previous channel before the first load, and stops
        // a load still running for it.
        loadJob?.cancel()
        _uiState.value = _uiState.value.copy(
            channelPath = channelPath,
            channelTitle = channelTitle,
            selectedGenre = "",
            selectedRegion = "",
            selectedYear = "",
            selectedSort = "",
            page = 1,
            totalPages = 1,
            items = emptyList()
        )
        viewModelScope.launch {
            repository.getChannels()
                .onSuccess { channels ->
                    val ch = channels.channels.firstOrNull { it.path == channelPath }
                    // If no channel matches the path, the title passed in is kept. If getChannels
                    // fails, nothing is updated, and the page load below still runs.
                    _uiState.value = _uiState.value.copy(
                        channelTitle = ch?.title ?: channelTitle,
                        channels = channels.channels,
                        filters = channels.filters
                    )
                }
            loadPage(reset = true, page = 1)
        }
    }

    // "全部" (all) clears the filter
    fun selectGenre(genre: String) {
        val value = if (genre == "全部") "" else genre
        _uiState.value = _uiState.value.copy(selectedGenre = value)
        loadPage(reset = true, page = 1)
    }

    fun selectYear(year: String) {
        val value = if (year == "全部") "" else year
        _uiState.value = _uiState.value.copy(selectedYear = value)
        loadPage(reset = true, page = 1)
    }

    fun selectRegion(region: String) {
        val value = if (region == "全部") "" else region
        _uiState.value = _uiState.value.copy(selectedRegion = value)
        loadPage(reset = true, page = 1)
    }

    fun selectSort(sort: String) {
        // Unlike the other filters, sort has no "全部" mapping and is stored as given.
        _uiState.value = _uiState.value.copy(selectedSort = sort)
        loadPage(reset = true, page = 1)
    }

    fun resetFilters() {
        val current = _uiState.value
        // A reload happens only when the state reports active filters or the last load failed;
        // otherwise the list already matches the cleared filters.
        val shouldRefresh = current.hasActiveFilters || current.error != null
        _uiState.value = current.copy(
            selectedGenre = "",
            selectedRegion = "",
            selectedYear = "",
            selectedSort = ""
        )
        if (shouldRefresh) {
            loadPage(reset = true, page = 1)
        }
    }

    fun loadMore() {
        val current = _uiState.value
        // This is the next page after the last one stored, so a response that returns page 2 makes
        // the following call ask for page 3.
        if (current.loading || current.loadingMore || !current.hasMore) return
        loadPage(reset = false, page = current.page + 1)
    }

    private fun loadPage(reset: Boolean, page: Int) {
        // This snapshot is taken before the launch, so the request uses the filters set just
        // before this call. The select methods update state first for this reason.
        val current = _uiState.value
        if (reset) {
            loadJob?.cancel()
        } else if (current.loadingMore || current.loading) {
            // An append is dropped while any load runs, because two appends could fetch the same
            // page.
            return
        }
        loadJob = viewModelScope.launch {
            if (reset) {
                _uiState.value = _uiState.value.copy(
                    page = 1,
                    items = emptyList(),
                    loading = true,
                    loadingMore = false,
                    error = null
                )
            } else {
                // Existing items stay visible while the next page loads.
                _uiState.value = _uiState.value.copy(loadingMore = true, error = null)
            }
            repository.getFilms(
                channelPath = current.channelPath,
                genre = current.selectedGenre,
                area = current.selectedRegion,
                year = current.selectedYear,
                sort = current.selectedSort,
                page = page,
                pageSize = 20
            ).onSuccess { data ->
                val merged = if (reset) data.items else {
                    // Append the new page, dropping films already listed
                    val seen = HashSet<String>()
                    val list = ArrayList<FilmCard>()
                    (_uiState.value.items + data.items).forEach { film ->
                        val key = if (film.id > 0L) "id:${film.id}" else "${film.doubanId}:${film.title}"
                        if (seen.add(key)) list.add(film)
                    }
                    list
                }
                _uiState.value = _uiState.value.copy(
                    page = data.page,
                    totalPages = maxOf(1, data.totalPages),
                    total = data.total,
                    items = merged,
                    loading = false,
                    loadingMore = false
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = error.message ?: "加载失败"
                )
            }
        }
    }
}
