/*
 * Handles picking episode idx in the episode list: it zeroes the resume position so the episode
 * starts from its beginning, makes idx the current episode, moves focus to the play button, closes
 * any drawer and passes the OSD state holders to touchOsd.
 */
package com.dorrerix.tv.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Job

class EpisodeClickAction(
    private val idx: Int,
    private val itemScope: LazyItemScope,
    private val resumePositionMs: MutableLongState,
    private val currentEpisodeIdx: MutableIntState,
    private val playButtonFocus: FocusRequester,
    private val drawer: MutableState<PlayerDrawer>,
    private val seekHudHideJob: MutableState<Job?>,
    private val seekHudVisible: MutableState<Boolean>,
    private val osdVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        resumePositionMs.longValue = 0L
        currentEpisodeIdx.intValue = idx
        // requestFocus throws when the FocusRequester is not attached to a node, so runCatching
        // drops that failure.
        runCatching { playButtonFocus.requestFocus() }
        drawer.value = PlayerDrawer.NONE
        touchOsd(seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs)
    }
}
