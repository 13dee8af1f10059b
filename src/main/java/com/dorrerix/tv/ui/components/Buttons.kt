/*
 * Three TV button styles, all thin wrappers over one private DorrerixButton that draws a focusable
 * tv-material3 Surface. Each wrapper only picks the resting and focused container and content
 * colours from its state, and NavPill also asks for a smaller font. The shared Surface handles
 * D-pad focus and click: focus zooms the button slightly and swaps the neutral hairline for a
 * wider gold rim with a gold glow, while pressing shrinks it. The loading flag replaces the icon
 * with a spinner but leaves the button clickable, so callers must guard repeat clicks themselves.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes

/** The main action: gold, dark text; a spinner stands in for the icon while loading. */
@Composable
fun GoldPrimaryButton(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    onClick: () -> Unit,
) = DorrerixButton(
    text = text,
    icon = icon,
    modifier = modifier,
    loading = loading,
    container = DorrerixColors.goldPrimary,
    focusedContainer = DorrerixColors.goldLight,
    content = DorrerixColors.goldOnSurface,
    focusedContent = DorrerixColors.goldOnSurface,
    onClick = onClick,
)

/** A secondary action on glass; selected keeps it lit in gold. */
@Composable
fun GlassSecondaryButton(
    text: String,
    leadingIcon: ImageVector? = null,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) = DorrerixButton(
    text = text,
    icon = leadingIcon,
    modifier = modifier,
    loading = false,
    container = if (selected) DorrerixColors.goldGlassSubtle else DorrerixColors.glassBase,
    focusedContainer = DorrerixColors.glassBaseFocused,
    content = if (selected) DorrerixColors.goldLight else DorrerixColors.textPrimary,
    focusedContent = DorrerixColors.goldLight,
    onClick = onClick,
)

/** A tab-like pill: gold while selected. */
@Composable
fun NavPill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    leadingIcon: ImageVector? = null,
    modifier: Modifier = Modifier,
) = DorrerixButton(
    text = text,
    icon = leadingIcon,
    modifier = modifier,
    loading = false,
    container = if (selected) DorrerixColors.goldPrimary else Color.Transparent,
    focusedContainer = if (selected) DorrerixColors.goldLight else DorrerixColors.glassBaseFocused,
    content = if (selected) DorrerixColors.goldOnSurface else DorrerixColors.textSecondary,
    focusedContent = if (selected) DorrerixColors.goldOnSurface else DorrerixColors.goldLight,
    onClick = onClick,
    fontSize = 14,
)

/**
 * Draws the button from caller-chosen colours; fontSize is taken as a plain Int and used as sp, 15
 * by default and 14 for NavPill.
 */
@Composable
private fun DorrerixButton(
    text: String,
    icon: ImageVector?,
    modifier: Modifier,
    loading: Boolean,
    container: Color,
    focusedContainer: Color,
    content: Color,
    focusedContent: Color,
    onClick: () -> Unit,
    fontSize: Int = 15,
) {
    // The Surface switches between the resting and focused colour pairs by itself, and both
    // borders use the same corner shape as the surface so the rim follows its rounded corners.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.corner2Px),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = container,
            contentColor = content,
            focusedContainerColor = focusedContainer,
            focusedContentColor = focusedContent,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f, pressedScale = 0.97f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush), shape = DorrerixDimens.corner2Px),
            focusedBorder = Border(
                BorderStroke(DorrerixDimens.hairlineFocusedWidth, LiquidGlassBrushes.hairlineGoldRimBrush),
                shape = DorrerixDimens.corner2Px,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(elevationColor = DorrerixColors.goldGlow, elevation = 8.dp)),
    ) {
        // Icon and label share one row, 8 dp apart and centred vertically, with padding that sets
        // the button's size around its content.
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Loading takes precedence over the icon, so a loading button shows the spinner even
            // when an icon was given.
            if (loading) {
                // The spinner is requested at 18 dp, the same as the icon, so toggling loading
                // does not change the button's width when an icon is present.
                TvLoadingIndicator(size = 18.dp, strokeWidth = 2.dp)
            } else if (icon != null) {
                // No content description, because the label beside it already names the button.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            // Kept to one line, so a long label widens the button rather than making it taller.
            Text(text = text, fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}
