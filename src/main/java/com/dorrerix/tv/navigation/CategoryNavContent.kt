/*
 * Connects the category browsing screen to its view models by collecting the category UI state and
 * passing it to CategoryScreen with its callbacks. The genre, year, region, sort, reset and
 * load-more callbacks forward straight to the category view model. Choosing a film goes through
 * navigateToDetail with the film's id, doubanId and title. Each callback is remembered against the
 * objects it captures, so the same lambda instance survives recompositions.
 */
package com.dorrerix.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.screens.category.CategoryScreen
import com.dorrerix.tv.ui.screens.category.CategoryViewModel
import com.dorrerix.tv.ui.screens.detail.DetailViewModel

class CategoryNavContent(
    private val categoryVm: CategoryViewModel,
    private val detailVm: DetailViewModel,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Collection pauses while the lifecycle is below STARTED, so new filter results reach the
        // screen only while it is visible.
        val state by categoryVm.uiState.collectAsStateWithLifecycle()
        val onGenre = remember(categoryVm) {
            { genre: String -> categoryVm.selectGenre(genre) }
        }
        val onYear = remember(categoryVm) {
            { year: String -> categoryVm.selectYear(year) }
        }
        val onRegion = remember(categoryVm) {
            { region: String -> categoryVm.selectRegion(region) }
        }
        val onSort = remember(categoryVm) {
            { sort: String -> categoryVm.selectSort(sort) }
        }
        val onReset = remember(categoryVm) { { categoryVm.resetFilters() } }
        val onLoadMore = remember(categoryVm) { { categoryVm.loadMore() } }
        val onFilmClick = remember(detailVm, navController) {
            { film: FilmCard -> navigateToDetail(detailVm, navController, film.id, film.doubanId, film.title) }
        }

        CategoryScreen(
            state = state,
            onSelectGenre = onGenre,
            onSelectYear = onYear,
            onSelectRegion = onRegion,
            onSelectSort = onSort,
            onResetFilters = onReset,
            onLoadMore = onLoadMore,
            onOpenDetail = onFilmClick,
        )
    }
}
