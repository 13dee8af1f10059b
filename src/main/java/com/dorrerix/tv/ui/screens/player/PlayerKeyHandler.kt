/*
 * Turns remote-control key events into player actions and returns whether each event was consumed.
 * Non-seek keys go through a first branch that toggles playback, shows the OSD or pulls focus into
 * it, and leaves unhandled events to Compose focus navigation. D-pad left/right also go there
 * while an OSD control other than the seek bar has focus. Seek keys are split by action: key-down,
 * auto-repeats included, goes to handleDirectSeekKeyDown with the direction and repeat count, and
 * key-up commits a pending preview through commitPendingSeek. The mutable holders and jobs passed
 * in at construction let these helpers share state with the rest of the screen.
 */
package com.dorrerix.tv.ui.screens.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class PlayerKeyHandler(
    private val exoPlayer: ExoPlayer,
    private val osdVisible: MutableState<Boolean>,
    private val osdHasFocus: MutableState<Boolean>,
    private val seekBarFocused: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val durationMs: MutableLongState,
    private val seekPreviewMs: MutableState<Long?>,
    private val seekOriginMs: MutableLongState,
    private val currentPosMs: MutableLongState,
    private val seekDirection: MutableIntState,
    private val seekIsBig: MutableState<Boolean>,
    private val rootFocus: FocusRequester,
    private val seekHudVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableLongState,
    private val seekHudHideJob: MutableState<Job?>,
    private val seekCommitJob: MutableState<Job?>,
    private val seekGuardUntilMs: MutableLongState,
    private val playButtonFocus: FocusRequester,
    private val drawerFocus: FocusRequester,
    private val drawer: MutableState<PlayerDrawer>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        val keyCode = nativeEvent.keyCode
        val action = nativeEvent.action
        val isSeekLeft = keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT || keyCode == AndroidKeyEvent.KEYCODE_MEDIA_REWIND
        val isSeekRight = keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT || keyCode == AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        // Media rewind and fast-forward always seek, even when OSD focus would turn left/right
        // into navigation.
        val isMediaKey = keyCode == AndroidKeyEvent.KEYCODE_MEDIA_REWIND || keyCode == AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD

        // D-pad left/right act as focus navigation while the OSD holds focus outside the seek bar
        if ((!isSeekLeft && !isSeekRight) ||
            (osdVisible.value && osdHasFocus.value && !seekBarFocused.value && !isMediaKey)
        ) {
            // Only ACTION_DOWN is acted on here, and every other action of these keys returns
            // false below.
            when (action) {
                AndroidKeyEvent.ACTION_DOWN -> when (keyCode) {
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> {
                        // Center/Enter has three cases. A hidden OSD is shown first, without
                        // toggling playback. On the seek bar the key toggles play/pause. Elsewhere
                        // it refreshes the interaction time and returns false so a focused OSD
                        // control handles the click itself, or else it pulls focus to the play
                        // button or the open drawer.
                        if (!osdVisible.value) {
                            touchOsd(seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs)
                        } else if (seekBarFocused.value) {
                            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                            lastInteractionMs.longValue = System.currentTimeMillis()
                        } else {
                            lastInteractionMs.longValue = System.currentTimeMillis()
                            if (osdHasFocus.value) return false
                            runCatching {
                                if (drawer.value == PlayerDrawer.NONE) playButtonFocus.requestFocus() else drawerFocus.requestFocus()
                            }
                        }
                        return true
                    }
                    AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                        touchOsd(seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs)
                        return true
                    }
                    // Up/down likewise show a hidden OSD, or bring focus back into it when focus
                    // has left the OSD. Returning false lets an OSD that already has focus move
                    // focus itself.
                    AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (!osdVisible.value) {
                            touchOsd(seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs)
                        } else {
                            lastInteractionMs.longValue = System.currentTimeMillis()
                            if (osdHasFocus.value) return false
                            runCatching {
                                if (drawer.value == PlayerDrawer.NONE) playButtonFocus.requestFocus() else drawerFocus.requestFocus()
                            }
                        }
                        return true
                    }
                    // This case is reached only through the OSD-focus condition: the timestamp is
                    // refreshed and the event is left for focus navigation.
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                        lastInteractionMs.longValue = System.currentTimeMillis()
                        return false
                    }
                }
            }
            return false
        }

        // Left or rewind gives -1, and right or fast-forward gives +1.
        val direction = if (isSeekLeft) -1 else 1
        // Media keys pressed while the OSD is shown count as seek-bar seeks, the same as D-pad
        // seeks while the seek bar has focus.
        val seekFromSeekBar = seekBarFocused.value || (isMediaKey && osdVisible.value)
        return when (action) {
            AndroidKeyEvent.ACTION_DOWN -> {
                // Key-down, auto-repeats included, is always consumed, and the native repeatCount
                // goes along with it.
                handleDirectSeekKeyDown(
                    exoPlayer = exoPlayer,
                    scope = scope,
                    durationMs = durationMs,
                    seekPreviewMs = seekPreviewMs,
                    seekOriginMs = seekOriginMs,
                    currentPosMs = currentPosMs,
                    seekDirection = seekDirection,
                    seekIsBig = seekIsBig,
                    osdVisible = osdVisible,
                    osdHasFocus = osdHasFocus,
                    rootFocus = rootFocus,
                    seekHudVisible = seekHudVisible,
                    lastInteractionMs = lastInteractionMs,
                    seekHudHideJob = seekHudHideJob,
                    seekCommitJob = seekCommitJob,
                    seekGuardUntilMs = seekGuardUntilMs,
                    direction = direction,
                    repeatCount = nativeEvent.repeatCount,
                    fromSeekBar = seekFromSeekBar,
                )
                true
            }
            // Key-up commits only when a preview position is pending, and otherwise it returns
            // false and is not consumed.
            AndroidKeyEvent.ACTION_UP -> if (seekPreviewMs.value != null) {
                commitPendingSeek(
                    exoPlayer = exoPlayer,
                    scope = scope,
                    seekCommitJob = seekCommitJob,
                    seekPreviewMs = seekPreviewMs,
                    currentPosMs = currentPosMs,
                    seekGuardUntilMs = seekGuardUntilMs,
                    seekHudHideJob = seekHudHideJob,
                    seekHudVisible = seekHudVisible,
                    seekDirection = seekDirection,
                    seekIsBig = seekIsBig,
                )
                true
            } else {
                false
            }
            else -> false
        }
    }
}
