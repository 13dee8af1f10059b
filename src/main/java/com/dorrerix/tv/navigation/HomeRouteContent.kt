/*
 * Renders the home destination by caching a holder built from the view models, navigation
 * controller, coroutine scope, repository and shared state holders, then calling the holder's
 * Content extension. Content runs back presses through a timed exit sequence computed by
 * nextExitBackStep and clears that sequence when the route leaves composition. It gives HomeScreen
 * the current home state, the member's nickname and remembered callbacks that refresh, navigate or
 * start playback. The playback callbacks receive a setter that writes into the shared
 * activePlayback state.
 */
package com.dorrerix.tv.navigation

import android.content.Context
import android.os.SystemClock

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.screens.category.CategoryViewModel
import com.dorrerix.tv.ui.screens.detail.DetailViewModel
import com.dorrerix.tv.ui.screens.home.HomeScreen
import com.dorrerix.tv.ui.screens.home.HomeUiState
import com.dorrerix.tv.ui.screens.home.HomeViewModel
import com.dorrerix.tv.ui.screens.player.PlaybackRequest

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every dependency of the home route so that Content can build its callbacks from fields
 * instead of from a long parameter list.
 */
private class HomeRouteContent(
    private val context: Context,
    private val homeVm: HomeViewModel,
    private val categoryVm: CategoryViewModel,
    private val navController: NavHostController,
    private val detailVm: DetailViewModel,
    private val scope: CoroutineScope,
    private val repository: DorrerixRepository,
    private val showExitPrompt: MutableState<Boolean>,
    private val exitBackState: MutableState<ExitBackState>,
    private val showSplash: MutableState<Boolean>,
    private val homeState: State<HomeUiState>,
    private val member: State<MemberProfile?>,
    private val activePlayback: MutableState<PlaybackRequest?>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Leaving the home route resets the exit prompt and back-press tracking.
        DisposableEffect(Unit) {
            onDispose {
                showExitPrompt.value = false
                // A fresh ExitBackState makes the next visit to home start the exit sequence from
                // its initial step, not from a half-finished one.
                exitBackState.value = ExitBackState()
            }
        }

        // While the splash is visible this BackHandler is disabled, so back presses are not
        // intercepted here.
        val backEnabled = !showSplash.value
        // Repeated back presses step through arming, showing the prompt and finishing the activity.
        val handleBack: () -> Unit = remember(context) {
            {
                // nextExitBackStep receives the stored state and the monotonic elapsedRealtime
                // clock, which wall-clock changes do not affect, and returns the next state
                // together with the action to take.
                val (nextState, action) = nextExitBackStep(
                    exitBackState.value,
                    SystemClock.elapsedRealtime(),
                )
                // The new state is stored before the action runs, so the next press is measured
                // against this one.
                exitBackState.value = nextState
                when (action) {
                    ExitBackAction.ARMED -> showExitPrompt.value = false
                    ExitBackAction.SHOW_PROMPT -> showExitPrompt.value = true
                    ExitBackAction.EXIT -> {
                        showExitPrompt.value = false
                        // If findActivity returns null, nothing is finished, but the prompt has
                        // already been hidden.
                        context.findActivity()?.finish()
                    }
                }
            }
        }
        BackHandler(enabled = backEnabled, onBack = handleBack)

        val home = homeState.value
        val nickname = member.value?.nickname
        // Each callback is remembered on the objects it uses, so HomeScreen gets the same lambda
        // instance across recompositions and a new one only when a dependency changes.
        val onRefresh = remember(homeVm) { { homeVm.load() } }
        val onChannelClick = remember(categoryVm, navController) {
            { channel: TvChannel -> navigateToChannel(categoryVm, navController, channel) }
        }
        val onSearchClick = remember(navController) { { navController.navigate("search") } }
        val onProfileClick = remember(navController) {
            { navController.navigate("profile") { launchSingleTop = true } }
        }
        val onFilmClick = remember(detailVm, navController) {
            { film: FilmCard -> navigateToDetail(detailVm, navController, film.id, film.doubanId, film.title) }
        }
        // activePlayback is not a key here because the lambda only captures the holder and writes
        // its .value when a playback request is produced.
        val onQuickPlay = remember(scope, repository, navController, detailVm) {
            { film: FilmCard -> quickPlayFilm(scope, repository, navController, { activePlayback.value = it }, detailVm, film) }
        }
        val onResumePlay = remember(scope, repository, navController, detailVm) {
            { item: WatchHistoryItem -> resumeHistory(scope, repository, navController, { activePlayback.value = it }, detailVm, item) }
        }

        HomeScreen(
            state = home,
            memberName = nickname,
            onRefresh = onRefresh,
            onSelectChannel = onChannelClick,
            onOpenSearch = onSearchClick,
            onOpenProfile = onProfileClick,
            onOpenDetail = onFilmClick,
            onQuickPlay = onQuickPlay,
            onResumeHistory = onResumePlay,
        )
    }
}

@Composable
internal fun AnimatedContentScope.HomeRouteContent(
    context: Context,
    homeVm: HomeViewModel,
    categoryVm: CategoryViewModel,
    navController: NavHostController,
    detailVm: DetailViewModel,
    scope: CoroutineScope,
    repository: DorrerixRepository,
    showExitPrompt: MutableState<Boolean>,
    exitBackState: MutableState<ExitBackState>,
    showSplash: MutableState<Boolean>,
    homeState: State<HomeUiState>,
    member: State<MemberProfile?>,
    activePlayback: MutableState<PlaybackRequest?>,
    entry: NavBackStackEntry,
) {
    // The keys cover every constructor argument, so a new holder is built whenever any of them is
    // replaced. entry is left out because it is passed to Content on each call.
    val content = remember(
        context,
        homeVm,
        categoryVm,
        navController,
        detailVm,
        scope,
        repository,
        showExitPrompt,
        exitBackState,
        showSplash,
        homeState,
        member,
        activePlayback,
    ) {
        HomeRouteContent(
            context = context,
            homeVm = homeVm,
            categoryVm = categoryVm,
            navController = navController,
            detailVm = detailVm,
            scope = scope,
            repository = repository,
            showExitPrompt = showExitPrompt,
            exitBackState = exitBackState,
            showSplash = showSplash,
            homeState = homeState,
            member = member,
            activePlayback = activePlayback,
        )
    }
    // Content is a member extension, so it needs the holder as its dispatch receiver and the
    // surrounding AnimatedContentScope as its extension receiver.
    with(content) {
        Content(entry)
    }
}
