/*
 * Opens the detail screen for a film that search has queued. A LaunchedEffect keyed on the pending
 * command's sequence number calls a cached action, which hands that number back to the search view
 * model and then navigates to detail with the film's ids and title.
 */
package com.dorrerix.tv.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.dorrerix.tv.ui.screens.detail.DetailViewModel
import com.dorrerix.tv.ui.screens.search.SearchUiState
import com.dorrerix.tv.ui.screens.search.SearchViewModel

private class PendingOpenFilmAction(
    private val searchVm: SearchViewModel,
    private val searchState: State<SearchUiState>,
    private val detailVm: DetailViewModel,
    private val navController: NavHostController,
) {
    fun openPendingFilm() {
        // The method returns early when nothing is pending, for example when the key has changed
        // back to null.
        val open = searchState.value.pendingOpenFilm ?: return
        searchVm.consumePendingOpenFilm(open.cmdSeq)
        navigateToDetail(detailVm, navController, open.filmId, open.doubanId, open.title)
    }
}

@Composable
internal fun PendingOpenFilmEffect(
    searchVm: SearchViewModel,
    searchState: State<SearchUiState>,
    detailVm: DetailViewModel,
    navController: NavHostController,
) {
    val effect = remember(searchVm, searchState, detailVm, navController) {
        PendingOpenFilmAction(searchVm, searchState, detailVm, navController)
    }
    // Keying on cmdSeq restarts the effect only when a different command arrives, so recomposition
    // alone does not open the same film twice.
    LaunchedEffect(searchState.value.pendingOpenFilm?.cmdSeq) {
        effect.openPendingFilm()
    }
}
