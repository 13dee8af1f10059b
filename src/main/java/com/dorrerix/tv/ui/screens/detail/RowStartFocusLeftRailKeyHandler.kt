/*
 * Sends focus to the left rail on D-pad left, but only while the shared isRowStart flag is true,
 * meaning the owner has marked focus as sitting at the start of its row. Otherwise the event is
 * left unconsumed so focus moves left within the row as usual.
 */
package com.dorrerix.tv.ui.screens.detail

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

@Stable
internal class RowStartFocusLeftRailKeyHandler(
        private val isRowStart: MutableState<Boolean>,
        private val state: DetailUiState,
        private val activeSourceFocusRequester: FocusRequester,
        private val overviewRailFocusRequester: FocusRequester,
        private val railListState: LazyListState,
        private val scope: CoroutineScope,
    ) : (KeyEvent) -> Boolean {
        override fun invoke(event: KeyEvent): Boolean {
            val native = event.nativeKeyEvent
            // The flag is read on every event, so the owner can toggle it as focus moves without
            // rebuilding the handler.
            if (isRowStart.value &&
                native.action == AndroidKeyEvent.ACTION_DOWN &&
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
