package com.dorrerix.tv.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The app's palette: obsidian backgrounds, frosted glass, gold accents. */
object DorrerixColors {
    val bgObsidian = Color(0xFF0B0A09)
    val bgElevated = Color(0xFF1C1915)
    val surfaceDark = Color(0xFF15120F)
    val surfaceGlass = Color(0x1FFFFFFF)

    val glassBase = Color(0x1AFFFFFF)
    val glassBaseFocused = Color(0x33FFFFFF)
    val glassBaseDeep = Color(0xCC0E0C0A)

    val goldPrimary = Color(0xFFD4AF37)
    val goldLight = Color(0xFFF1D98A)
    val goldDeep = Color(0xFF8C6D1F)
    val goldOnSurface = Color(0xFF1A1405)
    val goldGlow = Color(0x8CD4AF37)
    val goldGlassSubtle = Color(0x24D4AF37)

    val hairlineRim = Color(0x2EFFFFFF)

    val textPrimary = Color(0xFFF5F1E8)
    val textSecondary = Color(0xFFC9C1B2)
    val textMuted = Color(0xFF8A8275)

    val danger = Color(0xFFE5534B)
    val success = Color(0xFF4CC38A)
}

object DorrerixDimens {
    val corner2Px = RoundedCornerShape(2.dp)
    val mediaCardShape = RoundedCornerShape(4.dp)
    val hairlineWidth = 1.dp
    val hairlineFocusedWidth = 2.dp
}
