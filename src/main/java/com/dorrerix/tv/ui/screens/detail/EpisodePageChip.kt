/*
 * Renders one episode-page tab in the detail screen's episode range row, as an extension
 * composable on LazyItemScope so it is called from a lazy list item. The constructor fixes the
 * page size, the UI state holding activeEpisodes and the shared activeEpPage index. invoke derives
 * the 1-based label range from pageIdx and picks selected styling by comparing against
 * activeEpPage. A click writes pageIdx back into activeEpPage, which recomposes every chip that
 * reads it.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.flowingGlazeBorder

/**
 * 剧集区分页标签 (如 1-50). 流光金边 focus, 选中态金色描边 + goldGlassSubtle 填充.
 */
@Stable
internal class EpisodePageChip(
    private val epPageSize: Int,
    private val state: DetailUiState,
    private val activeEpPage: MutableIntState,
) {
    @Composable
    fun LazyItemScope.invoke(pageIdx: Int) {
        // Converts the zero-based page index into a 1-based inclusive label range, with rangeEnd
        // clamped to the episode count so the last page stays short. With epPageSize 50 and 120
        // episodes, pageIdx 1 gives 51-100 and pageIdx 2 gives 101-120.
        val startIdx = pageIdx * epPageSize
        val rangeStart = startIdx + 1
        val rangeEnd = minOf((pageIdx + 1) * epPageSize, state.activeEpisodes.size)
        // Reading intValue here subscribes this chip to activeEpPage, so a click on any chip
        // restyles both the old and the new selection.
        val isSelected = pageIdx == activeEpPage.intValue
        val shape = DorrerixDimens.corner2Px
        // 流光金边.
        val chipModifier = Modifier.flowingGlazeBorder(
            shape = shape,
        )
        // focused 玻璃卡 — 用 ClickableSurfaceDefaults.colors() 享受框架级融合
        // (focused 切换到 glassBaseFocused + goldLight).
        val surfaceShape = ClickableSurfaceDefaults.shape(shape = shape)
        // There is no growth on focus, and a press shrinks the chip to 98 percent.
        val scale = ClickableSurfaceDefaults.scale(focusedScale = 1f, pressedScale = 0.98f)
        val containerColor = if (isSelected) DorrerixColors.goldGlassSubtle else DorrerixColors.glassBase
        val contentColor = if (isSelected) DorrerixColors.goldPrimary else DorrerixColors.textSecondary
        val colors = ClickableSurfaceDefaults.colors(
            containerColor = containerColor,
            contentColor = contentColor,
            focusedContainerColor = DorrerixColors.glassBaseFocused,
            focusedContentColor = DorrerixColors.goldLight,
            pressedContainerColor = DorrerixColors.glassBaseDeep,
            pressedContentColor = DorrerixColors.goldPrimary,
        )
        // focused 金色描边 + 10.dp gold glow.
        val borderStroke = BorderStroke(DorrerixDimens.hairlineWidth, if (isSelected) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush)
        // Unfocused chips get the gold rim only when selected; on focus every chip switches to the
        // wider gold hairline whether selected or not.
        val focusedBorderStroke = BorderStroke(DorrerixDimens.hairlineFocusedWidth, LiquidGlassBrushes.hairlineGoldRimBrush)
        val border = Border(border = borderStroke, shape = shape)
        val focusedBorder = Border(border = focusedBorderStroke, shape = shape)
        val outerBorder = ClickableSurfaceDefaults.border(
            border = border,
            focusedBorder = focusedBorder,
        )
        val glowRadius = 10.dp
        val glow = ClickableSurfaceDefaults.glow(
            focusedGlow = Glow(
                elevationColor = DorrerixColors.goldGlow,
                elevation = glowRadius,
            ),
        )
        // Keyed on pageIdx and activeEpPage so the lambda keeps its identity across recompositions
        // and changes only when the page or the state holder changes.
        val onClick = remember(pageIdx, activeEpPage) {
            { activeEpPage.intValue = pageIdx }
        }
        Surface(
            onClick = onClick,
            modifier = chipModifier,
            shape = surfaceShape,
            colors = colors,
            scale = scale,
            border = outerBorder,
            glow = glow,
        ) {
            val labelText = "$rangeStart-$rangeEnd"
            val fontSize = 12.sp
            val fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            // The sheen background is applied before padding, so it fills the whole padded text
            // area inside the surface.
            Text(
                text = labelText,
                modifier = Modifier
                    .background(LiquidGlassBrushes.specularSheen)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                fontSize = fontSize,
                fontWeight = fontWeight,
            )
        }
    }
}
