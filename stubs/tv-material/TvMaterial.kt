/*
 * STAND-IN for androidx.tv:tv-material, which no registry here serves: the few members this app
 * calls (Text, Icon, Surface with onClick, ClickableSurfaceDefaults, Border, Glow, MaterialTheme,
 * darkColorScheme), handing on to androidx.compose.material3 and foundation. Surface's shape,
 * colours, scale, border and glow follow focus and press, as the real ones do.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    style: TextStyle = TextStyle.Default,
) = androidx.compose.material3.Text(
    text, modifier, color, fontSize, fontStyle, fontWeight, fontFamily, letterSpacing, textDecoration,
    textAlign, lineHeight, overflow, softWrap, maxLines, minLines, style = style,
)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

/** Material 3's colour roles, plus the TV border role. */
class ColorScheme(val material: androidx.compose.material3.ColorScheme, val border: Color)

/**
 * Every colour role is required here. tv-material's darkColorScheme gives each one a default.
 */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    primaryContainer: Color,
    onPrimaryContainer: Color,
    secondary: Color,
    onSecondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    inverseSurface: Color,
    inverseOnSurface: Color,
    border: Color,
): ColorScheme = ColorScheme(
    androidx.compose.material3.darkColorScheme(
        primary = primary, onPrimary = onPrimary, primaryContainer = primaryContainer, onPrimaryContainer = onPrimaryContainer,
        secondary = secondary, onSecondary = onSecondary, background = background, onBackground = onBackground,
        surface = surface, onSurface = onSurface, surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant,
        inverseSurface = inverseSurface, inverseOnSurface = inverseOnSurface, outline = border,
    ),
    border,
)

/**
 * Only a colour scheme is taken here, unlike tv-material's MaterialTheme, which also accepts
 * shapes and typography.
 */
@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme.material) {
        CompositionLocalProvider(LocalContentColor provides colorScheme.material.onBackground, content = content)
    }

class Border(val border: BorderStroke, val inset: Dp = 0.dp, val shape: Shape = RoundedCornerShape(0.dp)) {
    companion object { val None = Border(BorderStroke(0.dp, Color.Transparent)) }
}

class Glow(val elevationColor: Color, val elevation: Dp) {
    companion object { val None = Glow(Color.Transparent, 0.dp) }
}

/** A value for the rest, focused and pressed states of a clickable surface. */
class ClickableSurfaceState<T>(val rest: T, val focused: T, val pressed: T) {
    fun of(isFocused: Boolean, isPressed: Boolean): T = if (isPressed) pressed else if (isFocused) focused else rest
}

class ClickableSurfaceColors(val container: ClickableSurfaceState<Color>, val content: ClickableSurfaceState<Color>)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp), focusedShape: Shape = shape, pressedShape: Shape = shape) =
        ClickableSurfaceState(shape, focusedShape, pressedShape)

    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = Color.White,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(
        ClickableSurfaceState(containerColor, focusedContainerColor, pressedContainerColor),
        ClickableSurfaceState(contentColor, focusedContentColor, pressedContentColor),
    )

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ClickableSurfaceState(scale, focusedScale, pressedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border, pressedBorder: Border = focusedBorder) =
        ClickableSurfaceState(border, focusedBorder, pressedBorder)

    fun glow(glow: Glow = Glow.None, focusedGlow: Glow = glow, pressedGlow: Glow = glow) =
        ClickableSurfaceState(glow, focusedGlow, pressedGlow)
}

/**
 * In this stub, enabled = false only blocks clicks, and there are no disabled colours, shape,
 * scale, border or glow to pick from, unlike tv-material, where ClickableSurfaceDefaults takes
 * disabled variants and Surface shows them when disabled.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceState<Shape> = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceState<Float> = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceState<Border> = ClickableSurfaceDefaults.border(),
    glow: ClickableSurfaceState<Glow> = ClickableSurfaceDefaults.glow(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    val currentShape = shape.of(focused, pressed)
    val currentBorder = border.of(focused, pressed)
    val currentGlow = glow.of(focused, pressed)
    // Border.inset is ignored here, so the border is drawn on the surface's edge, while
    // tv-material draws it inset by that amount. Glow is drawn as a shadow of the given elevation
    // and colour, not as the library's own glow.
    Box(
        modifier = modifier
            .scale(scale.of(focused, pressed))
            .shadow(currentGlow.elevation, currentShape, ambientColor = currentGlow.elevationColor, spotColor = currentGlow.elevationColor)
            .clip(currentShape)
            .background(colors.container.of(focused, pressed), currentShape)
            .border(currentBorder.border, currentBorder.shape)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.content.of(focused, pressed)) { content() }
    }
}
