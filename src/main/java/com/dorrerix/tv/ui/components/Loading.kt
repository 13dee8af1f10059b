/*
 * Supplies the gold loading ring and the startup splash built from it. SplashOverlay shows the
 * logo and an animated ring while visible is true and ready is false. Once ready turns true while
 * still visible, AnimatedVisibility fades the splash out and a LaunchedEffect waits the same
 * SPLASH_FADE_MS before calling onFinished, so the callback comes only after the fade has run.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.ui.theme.DorrerixColors
import kotlinx.coroutines.delay

/**
 * One value drives both the exit tween and the wait before onFinished, so the two stay in step.
 */
private const val SPLASH_FADE_MS = 420

/** A gold ring; animate = false draws a still three-quarter ring. */
@Composable
fun TvLoadingIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    strokeWidth: Dp = 3.dp,
    animate: Boolean = true,
) {
    if (animate) {
        CircularProgressIndicator(modifier.size(size), color = DorrerixColors.goldPrimary, strokeWidth = strokeWidth)
    } else {
        // A fixed progress lambda makes the indicator determinate, so it draws a still arc instead
        // of spinning.
        CircularProgressIndicator(
            progress = { 0.75f },
            modifier = modifier.size(size),
            color = DorrerixColors.goldPrimary,
            strokeWidth = strokeWidth,
        )
    }
}

/** Covers the app while it starts; once ready it fades out and then calls onFinished. */
@Composable
fun SplashOverlay(visible: Boolean, ready: Boolean, onFinished: () -> Unit) {
    // Keyed on both flags, so any change restarts the effect; if visible or ready turns false
    // during the delay, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(visible, ready) {
        if (visible && ready) {
            delay(SPLASH_FADE_MS.toLong())
            onFinished()
        }
    }
    // Content shows only while visible and not ready; either flag flipping starts the fade.
    AnimatedVisibility(visible = visible && !ready, exit = fadeOut(tween(SPLASH_FADE_MS))) {
        Column(
            modifier = Modifier.fillMaxSize().background(DorrerixColors.bgObsidian),
            verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DorrerixLogo(fontSize = 56)
            TvLoadingIndicator()
        }
    }
}
