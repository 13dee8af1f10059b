/*
 * Clears the window's keep-screen-on flag when the effect is disposed, and does nothing if the
 * window is null.
 */
package com.dorrerix.tv.ui.screens.player

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class ClearKeepScreenOnDispose(
    private val activityWindow: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        activityWindow?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
