/*
 * Draws one row of the episode list in the player drawer as an OsdChip. The row reads the episode
 * at its index and compares that index with the shared currentEpisodeIdx to mark it selected. Its
 * click is an EpisodeClickAction built from the same shared state holders, so choosing an episode
 * works through state the rest of the player screen also reads.
 */
package com.dorrerix.tv.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.dorrerix.tv.data.api.VodEpisode

import kotlinx.coroutines.Job

class EpisodeItemContent(
    private val items: List<VodEpisode>,
    private val drawerFocus: FocusRequester,
    private val resumePositionMs: MutableLongState,
    private val currentEpisodeIdx: MutableIntState,
    private val playButtonFocus: FocusRequester,
    private val drawer: MutableState<PlayerDrawer>,
    private val seekHudHideJob: MutableState<Job?>,
    private val seekHudVisible: MutableState<Boolean>,
    private val osdVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableLongState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // Throws if the lazy list asks for an index outside items, so the list's item count must
        // match items.
        val episode = items[i]
        // Only the index equal to currentEpisodeIdx is selected, so at most one row has
        // drawerFocus attached to it.
        val selected = i == currentEpisodeIdx.intValue
        // A blank name falls back to a one-based number; for example, i = 0 gives 第 1 集.
        val label = episode.name.ifBlank { "第 ${i + 1} 集" }
        OsdChip(
            text = label,
            selected = selected,
            onClick = remember(i, lazyItemScope, resumePositionMs, currentEpisodeIdx) {
                // remember keeps this action across recompositions and builds a new one only when
                // one of the listed keys changes.
                EpisodeClickAction(
                    i,
                    lazyItemScope,
                    resumePositionMs,
                    currentEpisodeIdx,
                    playButtonFocus,
                    drawer,
                    seekHudHideJob,
                    seekHudVisible,
                    osdVisible,
                    lastInteractionMs
                )
            },
            modifier = if (selected) Modifier.focusRequester(drawerFocus) else Modifier
        )
    }
}
