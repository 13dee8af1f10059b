/*
 * Ends a playback session when its disposable effect leaves composition. It passes the request,
 * player, scope and current episode and source state to persistProgress, then detaches the event
 * listener and releases the player.
 */
package com.dorrerix.tv.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope

class PersistProgressOnDispose(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerEventListener,
    private val request: PlaybackRequest,
    private val scope: CoroutineScope,
    private val episodes: MutableState<List<VodEpisode>>,
    private val currentEpisodeIdx: MutableIntState,
    private val currentSourceIdx: MutableIntState,
    private val repository: DorrerixRepository,
) : DisposableEffectResult {
    override fun dispose() {
        // Called while the player is still unreleased, since it receives the player itself.
        persistProgress(
            request = request,
            exoPlayer = exoPlayer,
            scope = scope,
            episodes = episodes,
            currentEpisodeIdx = currentEpisodeIdx,
            currentSourceIdx = currentSourceIdx,
            repository = repository
        )
        // Detached before release so the listener gets no further events from a player being torn
        // down.
        exoPlayer.removeListener(listener)
        // After this call the ExoPlayer cannot be reused, so a new session needs a new player.
        exoPlayer.release()
    }
}
