/*
 * Moves focus from the current control to the left rail when D-pad left is pressed. It is a plain
 * (KeyEvent) -> Boolean, so it can be passed straight to a key-event modifier; every collaborator
 * is captured at construction and forwarded to focusLeftRailActiveItem.
 */
package com.dorrerix.tv.ui.screens.detail

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

@Stable
internal class FocusLeftRailKeyHandler(
        private val state: DetailUiState,
        private val activeSourceFocusRequester: FocusRequester,
        private val overviewRailFocusRequester: FocusRequester,
        private val railListState: LazyListState,
        private val scope: CoroutineScope,
    ) : (KeyEvent) -> Boolean {
        override fun invoke(event: KeyEvent): Boolean {
            val native = event.nativeKeyEvent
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
                // Returning true consumes the press, while any other key, and the release of left,
                // returns false so normal handling continues.
                return true
            }
            return false
        }
    }
