/*
 * Draws one row of the source picker in the player drawer as an OsdChip for one VodMatchResult.
 * The row is selected when its index equals the shared currentSourceIdx, and only then does it
 * carry drawerFocus. Its click is a SourceSelectAction that receives the player, coroutine scope,
 * repository and the mutable episode, source, drawer, seek HUD and OSD state. Choosing a source
 * therefore works through state that the rest of the player screen shares.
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
import androidx.media3.exoplayer.ExoPlayer

import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.repository.DorrerixRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class SourceItemContent(
    private val items: List<VodMatchResult>,
    private val drawerFocus: FocusRequester,
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val repository: DorrerixRepository,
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
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // Throws if the lazy list requests an index past items, so the list's item count must
        // equal items.size.
        val result = items[i]
        // Comparing the index with the shared source index means that when the action changes
        // currentSourceIdx, the next recomposition moves the highlight and the focus requester to
        // the new row.
        val selected = i == currentSourceIdx.intValue
        // A source with a blank display name shows its sourceKey instead, so the chip never shows
        // blank text while the key has text.
        val label = result.sourceName.ifBlank { result.sourceKey }
        OsdChip(
            text = label,
            selected = selected,
            onClick = remember(
                exoPlayer,
                scope,
                repository,
                result,
                i,
                lazyItemScope,
                resumePositionMs,
                currentSourceIdx,
                episodes,
                currentEpisodeIdx
            ) {
                // remember reuses this action across recompositions and rebuilds it only when the
                // player, scope, repository, this row's result or index, or one of the listed
                // state holders changes.
                SourceSelectAction(
                    exoPlayer,
                    scope,
                    lazyItemScope,
                    repository,
                    result,
                    i,
                    resumePositionMs,
                    currentSourceIdx,
                    episodes,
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
