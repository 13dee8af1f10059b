/*
 * Adds a dark TV Material theme and a pair of modifiers that draw a rotating gradient border
 * around a shape. flowingGlazeBorder tracks focus itself and passes that flag to
 * flowingGlazeBorderOverlay. Callers that decide activity themselves call the overlay directly.
 * While active, an infinite transition drives an angle that rotates a sweep-gradient shader. That
 * shader strokes the shape's outline twice on top of the content.
 */
package com.dorrerix.tv.ui.theme

import android.graphics.Matrix
import android.graphics.SweepGradient
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * The only color scheme here; DorrerixTvTheme applies it to everything it wraps.
 */
private val DorrerixDarkScheme = darkColorScheme(
    primary = DorrerixColors.goldPrimary,
    onPrimary = DorrerixColors.goldOnSurface,
    primaryContainer = DorrerixColors.goldDeep,
    onPrimaryContainer = DorrerixColors.goldOnSurface,

    secondary = DorrerixColors.glassBase,
    onSecondary = DorrerixColors.textPrimary,

    background = DorrerixColors.bgObsidian,
    onBackground = DorrerixColors.textPrimary,
    surface = DorrerixColors.surfaceDark,
    onSurface = DorrerixColors.textPrimary,
    surfaceVariant = DorrerixColors.bgElevated,
    onSurfaceVariant = DorrerixColors.textMuted,
    inverseSurface = DorrerixColors.glassBaseDeep,
    inverseOnSurface = DorrerixColors.goldLight,

    border = DorrerixColors.hairlineRim
)

/**
 * 流光边框：获得焦点时在形状轮廓上绘制缓慢旋转的扫描渐变描边。
 */
fun Modifier.flowingGlazeBorder(
    shape: Shape = DorrerixDimens.corner2Px,
    strokeWidth: Dp = DorrerixDimens.hairlineFocusedWidth
): Modifier = composed {
    // Starts false, so no border is drawn until the first focus event reports focus.
    var focused by remember { mutableStateOf(false) }

    // The border stays active while this node or any descendant holds focus, because hasFocus is
    // also checked.
    this
        .onFocusChanged { focused = it.isFocused || it.hasFocus }
        .flowingGlazeBorderOverlay(
            active = focused,
            shape = shape,
            strokeWidth = strokeWidth
        )
}

/**
 * 非受控调用方使用的 overlay 版本：由外层容器决定 active。
 */
fun Modifier.flowingGlazeBorderOverlay(
    active: Boolean,
    shape: Shape = DorrerixDimens.corner2Px,
    strokeWidth: Dp = DorrerixDimens.hairlineFocusedWidth
): Modifier = composed {
    // The transition exists only while active, so deactivating drops it and reactivating restarts
    // from 0°. One linear turn takes 9600 ms, which is 37.5° per second. Restart jumps from 360°
    // to 0°, which is the same visual angle.
    val rotation: State<Float>? = if (active) {
        rememberInfiniteTransition(label = "glaze_border_transition")
            .animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(9_600, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "glaze_border_angle"
            )
    } else {
        null
    }

    // Remembered so the same matrix is reused on every frame instead of being allocated per draw.
    val rotationMatrix = remember { Matrix() }
    drawWithContent {
        // Content is drawn first so the border paints over it.
        drawContent()

        if (rotation != null) {
            // The state is read inside the draw phase, so each animation frame only redraws and
            // does not recompose.
            val angle = rotation.value
            val strokePx = strokeWidth.toPx()
            val outsetPx = strokePx / 2f
            // The outline is shrunk by one stroke width and later shifted by half a stroke. For a
            // 200×100 px box with a 2 px stroke, the outline is 198×98 at offset 1, so the stroke
            // covers 0 to 200. The 1 px floor keeps a positive size when the box is smaller than
            // the stroke.
            val borderSize = Size(
                width = (size.width - strokePx).coerceAtLeast(1f),
                height = (size.height - strokePx).coerceAtLeast(1f)
            )
            val centerX = borderSize.width / 2f
            val centerY = borderSize.height / 2f
            val outline = shape.createOutline(borderSize, layoutDirection, this)
            // Each color pairs with the position at the same index. Both arrays hold 12 entries
            // and must stay equal in length for SweepGradient.
            val sweep = SweepGradient(
                centerX,
                centerY,
                intArrayOf(
                    0x00F5C469,
                    0x5C8CE4FF,
                    0xF2FFFDF5.toInt(),
                    0xD8FFDA88.toInt(),
                    0x4CD8B4FE,
                    0x00F5C469,
                    0x00F5C469,
                    0x4688D8FF,
                    0xB5FFF7DF.toInt(),
                    0x7CF5C469,
                    0x00F5C469,
                    0x00F5C469
                ),
                floatArrayOf(
                    0.00f,
                    0.07f,
                    0.14f,
                    0.21f,
                    0.28f,
                    0.36f,
                    0.54f,
                    0.62f,
                    0.69f,
                    0.76f,
                    0.84f,
                    1.00f
                )
            ).apply {
                rotationMatrix.reset()
                // Rotating about the outline's center spins the gradient in place around the
                // shape.
                rotationMatrix.setRotate(angle, centerX, centerY)
                setLocalMatrix(rotationMatrix)
            }
            val brush = ShaderBrush(sweep)

            translate(left = outsetPx, top = outsetPx) {
                // A wider, fainter halo pass at 2.1× the stroke width. It reaches about 0.55
                // stroke widths past the box edges.
                drawOutline(
                    outline = outline,
                    brush = brush,
                    alpha = 0.34f,
                    style = Stroke(width = strokePx * 2.1f)
                )
                // A crisp full-width line drawn over the halo with the same brush.
                drawOutline(
                    outline = outline,
                    brush = brush,
                    alpha = 0.92f,
                    style = Stroke(width = strokePx)
                )
            }
        }
    }
}

/**
 * Wraps content in the TV MaterialTheme using the dark scheme above.
 */
@Composable
fun DorrerixTvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DorrerixDarkScheme,
        content = content
    )
}
