package com.dorrerix.tv.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.components.NavPill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long after the last step a held or pressed seek commits by itself. */
private const val SEEK_AUTO_COMMIT_MS = 1_500L

/** How long the shown position ignores the player after a seek, so it does not jump back. */
internal const val SEEK_GUARD_MS = 1_200L

internal fun buildMediaItem(url: String): MediaItem = MediaItem.fromUri(url)

/** Shows the OSD and restarts its quiet spell; the seek HUD gives way to it. */
internal fun touchOsd(
    seekHudHideJob: MutableState<Job?>,
    seekHudVisible: MutableState<Boolean>,
    osdVisible: MutableState<Boolean>,
    lastInteractionMs: MutableLongState,
) {
    seekHudHideJob.value?.cancel()
    seekHudVisible.value = false
    osdVisible.value = true
    lastInteractionMs.longValue = System.currentTimeMillis()
}

/** The seek step for a key held for repeatCount repeats: it grows the longer the key is held. */
internal fun seekStepMs(repeatCount: Int): Long = when {
    repeatCount < 5 -> 10_000L
    repeatCount < 15 -> 30_000L
    repeatCount < 30 -> 60_000L
    else -> 120_000L
}

/**
 * A left/right (or rewind/forward) key-down: moves the previewed position by the step, from where
 * playback was when the key went down. The preview is shown on the seek HUD, or on the OSD's seek
 * bar when the seek came from there; key-up commits it, or it commits itself after a pause.
 */
internal fun handleDirectSeekKeyDown(
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    durationMs: MutableLongState,
    seekPreviewMs: MutableState<Long?>,
    seekOriginMs: MutableLongState,
    currentPosMs: MutableLongState,
    seekDirection: MutableIntState,
    seekIsBig: MutableState<Boolean>,
    osdVisible: MutableState<Boolean>,
    osdHasFocus: MutableState<Boolean>,
    rootFocus: FocusRequester,
    seekHudVisible: MutableState<Boolean>,
    lastInteractionMs: MutableLongState,
    seekHudHideJob: MutableState<Job?>,
    seekCommitJob: MutableState<Job?>,
    seekGuardUntilMs: MutableLongState,
    direction: Int,
    repeatCount: Int,
    fromSeekBar: Boolean,
) {
    seekCommitJob.value?.cancel()
    seekHudHideJob.value?.cancel()
    val start = seekPreviewMs.value ?: exoPlayer.currentPosition.coerceAtLeast(0L).also { seekOriginMs.longValue = it }
    val step = seekStepMs(repeatCount)
    val duration = durationMs.longValue
    val target = (start + direction * step).let { if (duration > 0) it.coerceIn(0L, duration) else it.coerceAtLeast(0L) }
    seekPreviewMs.value = target
    seekDirection.intValue = direction
    seekIsBig.value = step >= 60_000L
    lastInteractionMs.longValue = System.currentTimeMillis()
    if (fromSeekBar) {
        osdVisible.value = true
    } else {
        seekHudVisible.value = true
        if (!osdHasFocus.value) runCatching { rootFocus.requestFocus() }
    }
    seekCommitJob.value = scope.launch {
        delay(SEEK_AUTO_COMMIT_MS)
        commitPendingSeek(
            exoPlayer, scope, seekCommitJob, seekPreviewMs, currentPosMs, seekGuardUntilMs, seekHudHideJob,
            seekHudVisible, seekDirection, seekIsBig,
        )
    }
}

/** Seeks to the previewed position, guards the shown position, and hides the HUD a moment later. */
internal fun commitPendingSeek(
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    seekCommitJob: MutableState<Job?>,
    seekPreviewMs: MutableState<Long?>,
    currentPosMs: MutableLongState,
    seekGuardUntilMs: MutableLongState,
    seekHudHideJob: MutableState<Job?>,
    seekHudVisible: MutableState<Boolean>,
    seekDirection: MutableIntState,
    seekIsBig: MutableState<Boolean>,
) {
    val target = seekPreviewMs.value ?: return
    seekCommitJob.value?.cancel()
    seekPreviewMs.value = null
    exoPlayer.seekTo(target)
    currentPosMs.longValue = target
    seekGuardUntilMs.longValue = System.currentTimeMillis() + SEEK_GUARD_MS
    seekHudHideJob.value?.cancel()
    seekHudHideJob.value = scope.launch {
        delay(SEEK_GUARD_MS)
        seekHudVisible.value = false
        seekDirection.intValue = 0
        seekIsBig.value = false
    }
}

/**
 * Saves how far the current episode of the current source was watched. It runs in scope, which
 * the screen keeps alive past its own end so the save on leaving is not cancelled.
 */
internal fun persistProgress(
    request: PlaybackRequest,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    episodes: MutableState<List<VodEpisode>>,
    currentEpisodeIdx: MutableIntState,
    currentSourceIdx: MutableIntState,
    repository: DorrerixRepository,
) {
    val index = currentEpisodeIdx.intValue
    val episode = episodes.value.getOrNull(index) ?: return
    val match = request.matches.getOrNull(currentSourceIdx.intValue) ?: return
    val position = exoPlayer.currentPosition.coerceAtLeast(0L)
    val duration = exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    scope.launch { repository.saveProgress(request.film, match, index, episode.name, position, duration) }
}

/** A chip of the OSD and its drawers: gold while selected. */
@Composable
internal fun OsdChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    NavPill(text = text, selected = selected, onClick = onClick, modifier = modifier)

/**
 * Picks another source in the source drawer: loads its VOD detail through the repository and,
 * when it has episodes, plays the same episode index there from where playback was.
 */
class SourceSelectAction(
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val itemScope: LazyItemScope,
    private val repository: DorrerixRepository,
    private val result: VodMatchResult,
    private val idx: Int,
    private val resumePositionMs: MutableLongState,
    private val currentSourceIdx: MutableIntState,
    private val episodes: MutableState<List<VodEpisode>>,
    private val currentEpisodeIdx: MutableIntState,
    private val playButtonFocus: FocusRequester,
    private val drawer: MutableState<PlayerDrawer>,
    private val seekHudHideJob: MutableState<Job?>,
    private val seekHudVisible: MutableState<Boolean>,
    private val osdVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val detail = repository.getVodDetail(result.sourceKey, result.vodId.toString(), result.vodName).getOrNull()
            if (detail != null && detail.episodes.isNotEmpty()) {
                resumePositionMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
                episodes.value = detail.episodes
                currentEpisodeIdx.intValue = currentEpisodeIdx.intValue.coerceIn(0, detail.episodes.lastIndex)
                currentSourceIdx.intValue = idx
            }
            runCatching { playButtonFocus.requestFocus() }
            drawer.value = PlayerDrawer.NONE
            touchOsd(seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs)
        }
    }
}
