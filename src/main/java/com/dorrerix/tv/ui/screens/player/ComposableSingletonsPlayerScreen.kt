/*
 * Defines one composable lambda that draws an animated 34 dp loading indicator with a 2.5 dp
 * stroke inside an AnimatedVisibilityScope.
 */
package com.dorrerix.tv.ui.screens.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.ui.components.TvLoadingIndicator

/**
 * Because the lambda is an object field, it is created once and every caller reuses the same
 * instance.
 */
internal object ComposableSingletonsPlayerScreen {
    // Loading spinner shown inside the player's AnimatedVisibility
    internal val loadingSpinner: @Composable AnimatedVisibilityScope.() -> Unit = {
        TvLoadingIndicator(size = 34.dp, strokeWidth = 2.5.dp, animate = true)
    }
}
