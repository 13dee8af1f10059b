/*
 * Turns a DPAD-left press into a focus move back to the rail's active entry by calling
 * focusLeftRailActiveItem with the captured state, focus requesters, rail list state and scope.
 * The Boolean result tells the caller whether the event was consumed.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import kotlinx.coroutines.CoroutineScope

/** Sends focus back to the rail's active item when DPAD left is pressed. */
internal class DetailRailLeftKeyHandler(
    private val state: DetailUiState,
    private val activeSourceFocusRequester: FocusRequester,
    private val overviewRailFocusRequester: FocusRequester,
    private val railListState: LazyListState,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        // Only key-down matches, so one press triggers one focus move; key-up and all other keys
        // fall through.
        if (native.action == android.view.KeyEvent.ACTION_DOWN && native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
            focusLeftRailActiveItem(
                state = state,
                activeSourceFocusRequester = activeSourceFocusRequester,
                overviewRailFocusRequester = overviewRailFocusRequester,
                railListState = railListState,
                scope = scope,
            )
            // Consumes the press.
            return true
        }
        // Unmatched events are left for other handlers.
        return false
    }
}
