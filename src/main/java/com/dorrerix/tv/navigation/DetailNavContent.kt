/*
 * Wires the film detail screen to the detail view model, the home channel list and navigation.
 * Source, item, overview and favorite actions forward to the detail view model, while channel,
 * search, profile and related-film actions navigate. Both play paths first store a PlaybackRequest
 * in the shared activePlayback state and then navigate to the player route, so the request is
 * already in place when that route is pushed.
 */
package com.dorrerix.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.ui.screens.category.CategoryViewModel
import com.dorrerix.tv.ui.screens.detail.DetailScreen
import com.dorrerix.tv.ui.screens.detail.DetailViewModel
import com.dorrerix.tv.ui.screens.home.HomeUiState
import com.dorrerix.tv.ui.screens.player.PlaybackRequest

class DetailNavContent(
    private val detailVm: DetailViewModel,
    private val navController: NavHostController,
    private val categoryVm: CategoryViewModel,
    private val homeState: State<HomeUiState>,
    private val member: State<MemberProfile?>,
    private val activePlayback: MutableState<PlaybackRequest?>,
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Keeping the State object, not just its value, lets onPlay read the newest matches when
        // invoked even though its lambda is remembered only once.
        val detailStateRef = detailVm.uiState.collectAsStateWithLifecycle()
        val detailState = detailStateRef.value
        // Reading homeState.value during composition subscribes this composable, so the channel
        // list follows home state changes.
        val channels = homeState.value.data.channels
        val nickname = member.value?.nickname
        // Pops back to the home route while keeping home itself on the stack; the trailing Unit
        // makes the lambda return Unit instead of popBackStack's Boolean.
        val onBack = remember(navController) { { navController.popBackStack("home", false); Unit } }
        val onChannel = remember(categoryVm, navController) {
            { channel: TvChannel -> navigateToChannel(categoryVm, navController, channel) }
        }
        val onSearch = remember(navController) { { navController.navigate("search") } }
        // launchSingleTop stops repeated presses from stacking a second profile entry when profile
        // is already on top of the back stack.
        val onProfile = remember(navController) {
            { navController.navigate("profile") { launchSingleTop = true } }
        }
        val onOverview = remember(detailVm) { { detailVm.selectOverview() } }
        val onSource = remember(detailVm) { { source: String -> detailVm.selectSource(source) } }
        val onVodItem = remember(detailVm) { { item: VodDramaItem -> detailVm.selectVodItem(item) } }
        val onClearVod = remember(detailVm) { { detailVm.clearSelectedVodItem() } }
        val onFavorite = remember(detailVm) { { detailVm.toggleFavorite() } }
        val onPlayFromOverview = remember(detailVm, navController) {
            {
                detailVm.playFromOverview { film, match, episodes, episodeIndex, positionMs ->
                    val others = detailVm.uiState.value.matches.filter { it.sourceKey != match.sourceKey }
                    activePlayback.value = PlaybackRequest(film, listOf(match) + others, 0, episodes, episodeIndex, positionMs)
                    navController.navigate("player")
                }
            }
        }
        // This builds the same ordered list as the overview path, but the screen supplies the
        // episode list, episode index and position.
        val onPlay = remember(detailStateRef, navController) {
            { film: FilmCard, match: VodMatchResult, episodes: List<VodEpisode>, episodeIndex: Int, positionMs: Long ->
                val others = detailStateRef.value.matches.filter { it.sourceKey != match.sourceKey }
                activePlayback.value = PlaybackRequest(film, listOf(match) + others, 0, episodes, episodeIndex, positionMs)
                navController.navigate("player")
            }
        }
        val onFilmClick = remember(detailVm, navController) {
            { film: FilmCard -> navigateToDetail(detailVm, navController, film.id, film.doubanId, film.title) }
        }

        DetailScreen(
            state = detailState,
            channels = channels,
            navSelection = null,
            onSelectHome = onBack,
            onSelectChannel = onChannel,
            onOpenSearch = onSearch,
            onOpenProfile = onProfile,
            onSelectOverview = onOverview,
            onSelectSource = onSource,
            onSelectVodItem = onVodItem,
            onBackToSourceResults = onClearVod,
            onToggleFavorite = onFavorite,
            onQuickPlayFromOverview = onPlayFromOverview,
            onPlayEpisode = onPlay,
            onOpenRelated = onFilmClick,
        )
    }
}
