/*
 * Handles D-pad left on the play button by moving focus to the left rail's active item through
 * focusLeftRailActiveItem. It uses the state, focus requesters, rail list state and coroutine
 * scope fixed at construction, and as a (KeyEvent) -> Boolean it plugs into a key-event modifier.
 */
package com.dorrerix.tv.ui.screens.detail

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

@Stable
internal class PlayButtonFocusLeftRailKeyHandler(
        private val state: DetailUiState,
        private val activeSourceFocusRequester: FocusRequester,
        private val overviewRailFocusRequester: FocusRequester,
        private val railListState: LazyListState,
        private val scope: CoroutineScope,
    ) : (KeyEvent) -> Boolean {
        override fun invoke(event: KeyEvent): Boolean {
            val native = event.nativeKeyEvent
            // Only key-down triggers the move, so one press moves focus once; the matching key-up
            // falls through as unhandled.
            if (native.action == AndroidKeyEvent.ACTION_DOWN &&
                native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
            ) {
                focusLeftRailActiveItem(
                    state = state,
                    activeSourceFocusRequester = activeSourceFocusRequester,
                    overviewRailFocusRequester = overviewRailFocusRequester,
                    railListState = railListState,
                    scope = scope,
                )
                return true
            }
            return false
        }
    }
