/*
 * Draws one source entry of the detail rail for items[index]. The entry is active when its key
 * matches the state's active source key. Only the active entry gets the shared focus requester, so
 * that requester always points at the selected source. Clicking sends the source key up. D-pad
 * Right is handled as on the overview entry.
 */
package com.dorrerix.tv.ui.screens.detail

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.dorrerix.tv.data.api.VodSourceInfo
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SourceRailItem(
    index: Int,
    items: List<VodSourceInfo>,
    state: DetailUiState,
    activeSourceFocusRequester: FocusRequester,
    scope: CoroutineScope,
    resourceDetailListState: LazyListState,
    overviewListState: LazyListState,
    onSelectSource: (String) -> Unit,
    primaryPlayFocusRequester: FocusRequester,
    overviewPlayFocusRequester: FocusRequester,
) {
    // Index must be within items.
    val source = items[index]
    val active = state.activeSourceKey == source.key
    // A blank name, such as empty or only spaces, falls back to showing the key.
    DetailRailItem(
        label = source.name.ifBlank { source.key },
        active = active,
        modifier = Modifier
            .then(if (active) Modifier.focusRequester(activeSourceFocusRequester) else Modifier)
            .onPreviewKeyEvent { keyEvent ->
                val native = keyEvent.nativeKeyEvent
                // Only Right key-downs are handled. Other keys return false and keep their normal
                // focus behaviour.
                if (native.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                if (native.keyCode != AndroidKeyEvent.KEYCODE_DPAD_RIGHT) return@onPreviewKeyEvent false
                // The result of this call decides whether the Right press is consumed.
                handleRailDpadRight(
                    state = state,
                    scope = scope,
                    primaryPlayFocusRequester = primaryPlayFocusRequester,
                    resourceDetailListState = resourceDetailListState,
                    overviewPlayFocusRequester = overviewPlayFocusRequester,
                    overviewListState = overviewListState,
                )
            },
        onClick = { onSelectSource(source.key) },
    )
}
