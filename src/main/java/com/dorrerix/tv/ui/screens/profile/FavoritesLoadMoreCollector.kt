/*
 * Requests the next favorites page when a flow of Int positions gets near the end of the list.
 */
package com.dorrerix.tv.ui.screens.profile

import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesLoadMoreCollector<T>(
    private val uiState: ProfileUiState,
    private val onLoadMoreFavorites: () -> Unit,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // With 20 favorites, a value of 16 or more loads more, unless a load is already running or
        // no more pages remain.
        if (uiState.favHasMore && !uiState.favLoadingMore && uiState.favorites.isNotEmpty() && value >= uiState.favorites.size - 4) {
            onLoadMoreFavorites()
        }
    }
}
