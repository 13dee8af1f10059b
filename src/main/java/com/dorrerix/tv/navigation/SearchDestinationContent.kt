/*
 * Renders the search destination and ties search visibility to the screen's lifecycle. Each
 * composition collects the search UI state and sets up an effect whose observer sets search
 * visible on ON_START and hidden on ON_STOP. Pending film opens go through PendingOpenFilmEffect.
 * SearchScreen then gets that state plus callbacks that either call the search view model or
 * navigate to the home, channel, profile, detail and VOD detail pages.
 */
package com.dorrerix.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.ui.screens.category.CategoryViewModel
import com.dorrerix.tv.ui.screens.detail.DetailViewModel
import com.dorrerix.tv.ui.screens.home.HomeUiState
import com.dorrerix.tv.ui.screens.search.SearchScreen
import com.dorrerix.tv.ui.screens.search.SearchViewModel

internal class SearchDestinationContent(
    private val searchVm: SearchViewModel,
    private val detailVm: DetailViewModel,
    private val navController: NavHostController,
    private val categoryVm: CategoryViewModel,
    private val homeState: State<HomeUiState>,
    private val memberState: State<MemberProfile?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // The State holder is kept alongside the delegated value so PendingOpenFilmEffect receives
        // the holder itself and can read its current value.
        val searchUiStateRef = searchVm.uiState.collectAsStateWithLifecycle()
        val searchUiState by searchUiStateRef
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner: if it changes, the old observer is disposed and a new one
        // is registered.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> searchVm.setSearchVisible(true)
                    Lifecycle.Event.ON_STOP -> searchVm.setSearchVisible(false)
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // 已处于 STARTED 时不会再收到 ON_START，直接标记可见。
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                searchVm.setSearchVisible(true)
            }
            // Returned as the effect's cleanup, which runs when the owner key changes or this
            // content leaves composition.
            SearchVisibilityDisposable(lifecycleOwner, observer, searchVm)
        }
        // 处理搜索页待打开的条目。
        PendingOpenFilmEffect(searchVm, searchUiStateRef, detailVm, navController)
        SearchScreen(
            state = searchUiState,
            channels = homeState.value.data.channels,
            selectedChannel = null,
            onSelectHome = {
                navController.popBackStack("home", false)
            },
            onSelectChannel = { channel ->
                navigateToChannel(categoryVm, navController, channel)
            },
            onOpenProfile = {
                navController.navigate("profile") {
                    // Avoids stacking a second profile entry when profile is already on top.
                    launchSingleTop = true
                }
            },
            onQueryChange = { query ->
                searchVm.updateQuery(query)
            },
            onSelectTab = { tab ->
                searchVm.selectTab(tab)
            },
            onToggleQrMode = { mobile ->
                searchVm.setQrMode(mobile)
            },
            onRefreshQr = {
                searchVm.refreshQr()
            },
            onLoadMore = {
                searchVm.loadMore()
            },
            onOpenDetail = { film ->
                navigateToDetail(detailVm, navController, film.id, film.doubanId, film.title)
            },
            onOpenVodItem = { source, item ->
                navigateToVodDetail(detailVm, navController, source, item)
            },
        )
    }
}
