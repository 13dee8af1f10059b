/*
 * Copies ExoPlayer callbacks into Compose state for the player screen, and also handles moving to
 * the next episode and recovering from errors. Every stop of playback and every end of a stream
 * calls persistProgress. An ended stream then moves currentEpisodeIdx to the next entry when one
 * exists. A playback error first gets a single retry through the proxy URL, and only a later error
 * shows a message. All shared state comes in as mutable holders through the constructor, so the
 * listener owns none of it.
 */
package com.dorrerix.tv.ui.screens.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class PlayerEventListener(
    private val isPlaying: MutableState<Boolean>,
    private val request: PlaybackRequest,
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val episodes: MutableState<List<VodEpisode>>,
    private val currentEpisodeIdx: MutableIntState,
    private val currentSourceIdx: MutableIntState,
    private val repository: DorrerixRepository,
    private val playWhenReadyState: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val resumePositionMs: MutableLongState,
    private val resolutionLabel: MutableState<String>,
    private val usingProxy: MutableState<Boolean>,
    private val currentProxyUrl: MutableState<String>,
    private val errorMsg: MutableState<String>,
    private val seekHudHideJob: MutableState<Job?>,
    private val seekHudVisible: MutableState<Boolean>,
    private val osdVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableLongState,
) : Player.Listener {
    /**
     * Progress is saved every time playback switches to not playing, whatever the cause.
     */
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        if (!playing) {
            persistProgress(request, exoPlayer, scope, episodes, currentEpisodeIdx, currentSourceIdx, repository)
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        playWhenReadyState.value = playWhenReady
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_ENDED) {
            persistProgress(request, exoPlayer, scope, episodes, currentEpisodeIdx, currentSourceIdx, repository)
            // The index advances only when a next episode exists, so on the last episode it stays
            // put. The resume position is reset first so the new episode starts from zero.
            if (currentEpisodeIdx.intValue + 1 < episodes.value.size) {
                resumePositionMs.longValue = 0L
                currentEpisodeIdx.intValue = currentEpisodeIdx.intValue + 1
            }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // The label is chosen by pixel height. For example, 2160 gives 4K, 1080 gives 1080P, 720
        // gives 720P and 480 gives 480P, while a height of 0 falls back to HD.
        resolutionLabel.value = videoSize.height.let { h ->
            when {
                h >= 2000 -> "4K"
                h >= 1000 -> "1080P"
                h >= 700 -> "720P"
                h > 0 -> "${h}P"
                else -> "HD"
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // On the first failure, retry once through the proxy URL from the current position
        if (!usingProxy.value && currentProxyUrl.value.isNotBlank()) {
            // usingProxy is set before the reload, so a second error on the proxy goes to the else
            // branch and does not retry again.
            usingProxy.value = true
            // The position is clamped to zero, and seekTo runs only for a positive value, so
            // otherwise the proxy stream plays from its start.
            val pos = exoPlayer.currentPosition.coerceAtLeast(0L)
            exoPlayer.setMediaItem(buildMediaItem(currentProxyUrl.value))
            exoPlayer.prepare()
            if (pos > 0L) exoPlayer.seekTo(pos)
            exoPlayer.playWhenReady = true
        } else {
            // The message includes errorCodeName and suggests switching to another playback line.
            errorMsg.value = "播放失败（${error.errorCodeName}），请尝试切换播放线路"
            touchOsd(seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs)
        }
    }
}
