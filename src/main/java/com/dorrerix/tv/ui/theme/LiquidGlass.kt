package com.dorrerix.tv.ui.theme

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

object LiquidGlassBrushes {
    val ambientBackground = Brush.verticalGradient(listOf(Color(0xFF15120E), DorrerixColors.bgObsidian))
    val hairlineRimBrush = Brush.verticalGradient(listOf(Color(0x4DFFFFFF), Color(0x14FFFFFF)))
    val hairlineGoldRimBrush = Brush.verticalGradient(listOf(DorrerixColors.goldLight, DorrerixColors.goldDeep))
    val specularSheen = Brush.verticalGradient(listOf(Color(0x1FFFFFFF), Color.Transparent))
}

object DorrerixTransitions {
    val pageEnter = fadeIn(tween(220))
    val pageExit = fadeOut(tween(160))
    val pagePopEnter = fadeIn(tween(220))
    val pagePopExit = fadeOut(tween(160))

    fun <S> contentTransform(): AnimatedContentTransitionScope<S>.() -> ContentTransform =
        { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) }
}

/** A frosted glass panel: focused shows the gold rim, elevated the deeper, opaque glass. */
fun Modifier.liquidGlassPanel(
    corner: Shape = DorrerixDimens.corner2Px,
    focused: Boolean = false,
    elevated: Boolean = false,
): Modifier = this
    .clip(corner)
    .background(if (elevated) DorrerixColors.bgElevated else DorrerixColors.glassBase, corner)
    .background(LiquidGlassBrushes.specularSheen, corner)
    .border(
        if (focused) DorrerixDimens.hairlineFocusedWidth else DorrerixDimens.hairlineWidth,
        if (focused) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush,
        corner,
    )

/** The deep glass behind prompts that float over a page. */
fun Modifier.liquidGlassSurface(shape: Shape): Modifier = this
    .clip(shape)
    .background(DorrerixColors.glassBaseDeep, shape)
    .border(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush, shape)
