/*
 * Chooses what the player destination shows from a shared, nullable playback request. With a
 * request present, it renders the player screen using the repository and the app's media HTTP
 * client. With no request, it pops the back stack. Exiting the player first asks the home view
 * model to load, then pops back.
 */
package com.dorrerix.tv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrerix.tv.DorrerixTvApp
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.screens.home.HomeViewModel
import com.dorrerix.tv.ui.screens.player.PlaybackRequest
import com.dorrerix.tv.ui.screens.player.PlayerScreen

class PlaybackOrLaunchContent(
    private val repository: DorrerixRepository,
    private val app: DorrerixTvApp,
    private val homeVm: HomeViewModel,
    private val navController: NavHostController,
    private val activePlayback: MutableState<PlaybackRequest?>,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading value during composition subscribes to the state, so setting or clearing the
        // request recomposes this.
        val playback = activePlayback.value
        if (playback != null) {
            PlayerScreen(
                request = playback,
                repository = repository,
                mediaClient = app.networkClient.mediaOkHttpClient,
                onExit = {
                    homeVm.load()
                    navController.popBackStack()
                },
            )
        } else {
            // Nothing to play: leave the player route.
            LaunchedEffect(Unit) { navController.popBackStack() }
        }
    }
}
