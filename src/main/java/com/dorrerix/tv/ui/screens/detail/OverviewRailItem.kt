/*
 * Draws the overview entry of the detail rail and routes D-pad Right presses from it. The entry
 * reads as active whenever no source is selected. The focus requester is always attached, so other
 * code can move focus here at any time. Right presses go to handleRailDpadRight with the same
 * states and requesters that each source entry passes.
 */
package com.dorrerix.tv.ui.screens.detail

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun OverviewRailItem(
    state: DetailUiState,
    overviewRailFocusRequester: FocusRequester,
    scope: CoroutineScope,
    resourceDetailListState: LazyListState,
    overviewListState: LazyListState,
    onSelectOverview: () -> Unit,
    primaryPlayFocusRequester: FocusRequester,
    overviewPlayFocusRequester: FocusRequester,
) {
    // A null active source key means the overview entry is the selected one.
    val summaryIsActive = state.activeSourceKey == null
    DetailRailItem(
        label = "简介",
        active = summaryIsActive,
        modifier = Modifier
            .focusRequester(overviewRailFocusRequester)
            .onPreviewKeyEvent { keyEvent ->
                val native = keyEvent.nativeKeyEvent
                // Only key-down counts, so one press is not handled twice by its key-up.
                if (native.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                // Any key other than Right returns false, so Compose's normal focus movement still
                // runs.
                if (native.keyCode != AndroidKeyEvent.KEYCODE_DPAD_RIGHT) return@onPreviewKeyEvent false
                // The event is consumed only if this call returns true.
                handleRailDpadRight(
                    state = state,
                    scope = scope,
                    primaryPlayFocusRequester = primaryPlayFocusRequester,
                    resourceDetailListState = resourceDetailListState,
                    overviewPlayFocusRequester = overviewPlayFocusRequester,
                    overviewListState = overviewListState,
                )
            },
        onClick = onSelectOverview,
    )
}
