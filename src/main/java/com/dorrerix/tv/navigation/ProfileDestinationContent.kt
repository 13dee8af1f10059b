/*
 * Builds the content lambda for the profile navigation destination and wires the profile view
 * model's state and actions into ProfileScreen. The lambda ignores its back-stack entry. It
 * collects profile state, reports lifecycle visibility to the view model and starts loading once.
 * Screen callbacks are routed to navigation, update checks, history resume and home reloads. The
 * caller owns every state holder passed in, and the callbacks write to them directly.
 */
package com.dorrerix.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.screens.category.CategoryViewModel
import com.dorrerix.tv.ui.screens.detail.DetailViewModel
import com.dorrerix.tv.ui.screens.home.HomeUiState
import com.dorrerix.tv.ui.screens.home.HomeViewModel
import com.dorrerix.tv.ui.screens.player.PlaybackRequest
import com.dorrerix.tv.ui.screens.profile.ProfileScreen
import com.dorrerix.tv.ui.screens.profile.ProfileViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Not composable itself: it returns a composable lambda that captures the view models and shared
 * state when the graph is built, so every recomposition uses those same instances.
 */
@Suppress("FunctionName")
internal fun ProfileDestinationContent(
    profileVm: ProfileViewModel,
    navController: NavHostController,
    scope: CoroutineScope,
    repository: DorrerixRepository,
    homeState: State<HomeUiState>,
    checkingUpdate: MutableState<Boolean>,
    updateStatusText: MutableState<String>,
    pendingUpdate: MutableState<AppUpdateInfo?>,
    activePlayback: MutableState<PlaybackRequest?>,
    categoryVm: CategoryViewModel,
    homeVm: HomeViewModel,
    detailVm: DetailViewModel
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    val profileState by profileVm.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keeps the view model informed whether the profile screen is currently started.
    DisposableEffect(lifecycleOwner) {
        // Only ON_START and ON_STOP change visibility, so pausing and resuming leave the flag
        // unchanged.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> profileVm.setProfileVisible(true)
                Lifecycle.Event.ON_STOP -> profileVm.setProfileVisible(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // If the owner is already at least STARTED when the effect runs, visibility is set true
        // right away instead of waiting for an ON_START event.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            profileVm.setProfileVisible(true)
        }
        onDispose {
            // Marks the screen hidden before unregistering, so the view model is not left
            // believing the screen is visible after it leaves composition.
            profileVm.setProfileVisible(false)
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so these two calls run once each time the content enters composition, not
        // on recomposition.
        profileVm.loadMoreFavorites()
        loadProfileEffect(profileVm)
    }
    ProfileScreen(
        state = profileState,
        channels = homeState.value.data.channels,
        onSelectHome = { navController.popBackStack("home", false) },
        onSelectChannel = { channel -> navigateToChannel(categoryVm, navController, channel) },
        onOpenSearch = { navController.navigate("search") },
        onRefreshQr = profileVm::requestNewQr,
        onLogout = profileVm::logout,
        onSaveServerUrl = { url ->
            profileVm.saveServerUrl(url) {
                // Reloads home once the URL is saved, so the channel list read from homeState
                // reflects the new server after home state updates.
                homeVm.load()
            }
        },
        checkingUpdate = checkingUpdate.value,
        updateStatusText = updateStatusText.value,
        onCheckUpdate = {
            checkForAppUpdate(scope, checkingUpdate, updateStatusText, repository, pendingUpdate, true)
        },
        onOpenFavorite = { item ->
            navigateToDetail(detailVm, navController, item.contentId, item.doubanId, item.title)
        },
        onLoadMoreFavorites = profileVm::loadMoreFavorites,
        onResumeHistory = { item ->
            resumeHistory(scope, repository, navController, { activePlayback.value = it }, detailVm, item)
        },
        onDeleteHistory = { item ->
            profileVm.deleteHistoryItem(item) {
                // Home is reloaded only from the completion callback, after the deletion finishes.
                homeVm.load()
            }
        },
        onClearHistory = {
            profileVm.clearHistory {
                homeVm.load()
            }
        },
        onRemoveFavorite = { item -> profileVm.deleteFavoriteItem(item) },
        onClearFavorites = profileVm::clearFavorites
    )
}
