/*
 * Draws the detail screen's left rail as a fixed-width vertical lazy list. The overview entry
 * always comes first; a divider and one entry per source follow only when the state has sources.
 * The class is itself a composable function value, so callers keep an instance and invoke it. It
 * passes its list states, focus requesters, scope and callbacks straight to OverviewRailItem and
 * SourceRailItem, and those items handle selection, scrolling and focus.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel

import kotlinx.coroutines.CoroutineScope

/** Left rail of the detail screen: the overview entry followed by one entry per source. */
internal class DetailRailContent(
    private val railListState: LazyListState,
    private val state: DetailUiState,
    private val scope: CoroutineScope,
    private val resourceDetailListState: LazyListState,
    private val overviewListState: LazyListState,
    private val onSelectOverview: () -> Unit,
    private val onSelectSource: (String) -> Unit,
    private val overviewRailFocusRequester: FocusRequester,
    private val primaryPlayFocusRequester: FocusRequester,
    private val overviewPlayFocusRequester: FocusRequester,
    private val activeSourceFocusRequester: FocusRequester,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Width is fixed at 154 dp and height fills the parent. The glass panel is applied before
        // the padding, so the 8 dp horizontal inset sits inside the panel background.
        LazyColumn(
            modifier = Modifier
                .width(154.dp)
                .fillMaxHeight()
                .liquidGlassPanel(corner = DorrerixDimens.corner2Px)
                .padding(horizontal = 8.dp),
            state = railListState,
            contentPadding = PaddingValues(top = 12.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A fixed key keeps this entry's identity stable across recompositions. It cannot
            // clash with source keys, because every source key starts with "src_".
            item(key = "rail_overview") {
                OverviewRailItem(
                    state = state,
                    overviewRailFocusRequester = overviewRailFocusRequester,
                    scope = scope,
                    resourceDetailListState = resourceDetailListState,
                    overviewListState = overviewListState,
                    onSelectOverview = onSelectOverview,
                    primaryPlayFocusRequester = primaryPlayFocusRequester,
                    overviewPlayFocusRequester = overviewPlayFocusRequester,
                )
            }
            // Read once, so the divider and the source items use the same list during this
            // composition.
            val sources = state.sources
            // With no sources the rail holds only the overview entry, and no divider is drawn.
            if (sources.isNotEmpty()) {
                item(key = "rail_divider") {
                    // Draws the shared divider composable inside this item's scope.
                    ComposableSingletonsDetailScreenKt.getDivider().invoke(this)
                }
                // Each key is the source's own key with a "src_" prefix, so a source keyed "a"
                // becomes "src_a". Source keys must therefore be unique within the list.
                // SourceRailItem receives the whole list plus the index.
                items(count = sources.size, key = { "src_${sources[it].key}" }) { index ->
                    SourceRailItem(
                        items = sources,
                        index = index,
                        state = state,
                        activeSourceFocusRequester = activeSourceFocusRequester,
                        scope = scope,
                        resourceDetailListState = resourceDetailListState,
                        overviewListState = overviewListState,
                        onSelectSource = onSelectSource,
                        primaryPlayFocusRequester = primaryPlayFocusRequester,
                        overviewPlayFocusRequester = overviewPlayFocusRequester,
                    )
                }
            }
        }
    }
}
