/*
 * Film cards for TV rows and grids. Each public card combines the shared focusable frame from
 * CardSurface, a MediaCardImage loaded with Coil over a plain placeholder, an optional rating
 * badge and a caption below the frame. PosterCard reads a FilmCard, LandscapeCard takes loose
 * strings and a fixed size, and HistoryLandscapeCard reads a watch-history entry and adds a
 * progress bar. Widths come from the caller's modifier, capped by widthIn or fixed by width, and
 * image heights follow from an aspect ratio or the given height.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes

/**
 * A Coil image over a plain placeholder. While the image is missing or fails, the placeholder
 * shows the title when showTitleFallback is set; landscape sets the placeholder's text smaller.
 */
@Composable
fun MediaCardImage(
    imageUrl: String,
    title: String,
    landscape: Boolean,
    showTitleFallback: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on the URL, so a new URL starts with a fresh attempt instead of inheriting an earlier
    // failure.
    var failed by remember(imageUrl) { mutableStateOf(false) }
    // The dark background is what shows while an image loads and behind a failed one.
    Box(modifier = modifier.background(DorrerixColors.surfaceDark), contentAlignment = Alignment.Center) {
        // While a non-blank URL is still loading, failed is false, so only the plain background
        // shows; the title appears only for a blank URL or after onError.
        if (showTitleFallback && (imageUrl.isBlank() || failed)) {
            Text(
                text = title,
                modifier = Modifier.padding(10.dp),
                color = DorrerixColors.textMuted,
                fontSize = if (landscape) 13.sp else 15.sp,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Drawn after the title, so a loaded image covers it; Crop fills the box and cuts off
        // whatever overflows. OnSuccess clears failed, so a later successful load hides the title
        // again.
        if (imageUrl.isNotBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { failed = true },
                onSuccess = { failed = false },
            )
        }
    }
}

/** The focus frame every card shares: slight zoom, gold rim and glow. */
@Composable
private fun CardSurface(onClick: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    // Only a focused border is set, so cards have no rim at rest; focus zooms to 1.05 with a gold
    // rim and glow, and pressing shrinks to 0.98.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.mediaCardShape),
        colors = ClickableSurfaceDefaults.colors(containerColor = DorrerixColors.surfaceDark),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f, pressedScale = 0.98f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                BorderStroke(DorrerixDimens.hairlineFocusedWidth, LiquidGlassBrushes.hairlineGoldRimBrush),
                shape = DorrerixDimens.mediaCardShape,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(elevationColor = DorrerixColors.goldGlow, elevation = 10.dp)),
    ) { content() }
}

/**
 * Sits below the frame, not over the image; the subtitle line is left out when blank, so captions
 * can differ in height by one line.
 */
@Composable
private fun CardCaption(title: String, subtitle: String) {
    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = DorrerixColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle.isNotBlank()) {
            Text(subtitle, color = DorrerixColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun RateBadge(rate: String, modifier: Modifier) {
    // A blank rating draws nothing at all, not an empty badge.
    if (rate.isBlank()) return
    Text(
        text = rate,
        modifier = modifier.background(DorrerixColors.glassBaseDeep, DorrerixDimens.corner2Px).padding(horizontal = 6.dp, vertical = 2.dp),
        color = DorrerixColors.goldPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A film's poster with its title, year and rating. */
@Composable
fun PosterCard(film: FilmCard, onClick: () -> Unit, modifier: Modifier = Modifier, aspectRatio: Float = 2f / 3f) {
    // The width is capped at 150 dp and the image height follows the aspect ratio: 150 dp wide at
    // 2/3 gives a 225 dp tall poster.
    Column(modifier = modifier.widthIn(max = 150.dp)) {
        CardSurface(onClick, Modifier.fillMaxWidth().aspectRatio(aspectRatio)) {
            Box {
                // Falls back to the backdrop when the poster is blank; false asks for the portrait
                // placeholder text size.
                MediaCardImage(film.poster.ifBlank { film.backdrop }, film.title, false, true, Modifier.fillMaxSize())
                RateBadge(film.rate, Modifier.align(Alignment.TopEnd).padding(6.dp))
            }
        }
        // Joins the year and the first genre, skipping blanks: "2019 · Drama", or just "2019" when
        // there are no genres, or nothing when both are blank.
        CardCaption(film.title, listOf(film.year, film.genres.firstOrNull().orEmpty()).filter { it.isNotBlank() }.joinToString(" · "))
    }
}

/** A wide card: an image with title, subtitle and rating. */
@Composable
fun LandscapeCard(
    title: String,
    subtitle: String,
    imageUrl: String,
    rate: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 240.dp,
    height: Dp = 135.dp,
) {
    // Fixed width and height; the defaults of 240 by 135 dp make a 16:9 frame, and the caption
    // takes the same width.
    Column(modifier = modifier.width(width)) {
        CardSurface(onClick, Modifier.size(width, height)) {
            Box {
                MediaCardImage(imageUrl, title, true, true, Modifier.fillMaxSize())
                RateBadge(rate, Modifier.align(Alignment.TopEnd).padding(6.dp))
            }
        }
        CardCaption(title, subtitle)
    }
}

/** A watch-history entry: its cover, the episode, and how far it was watched. */
@Composable
fun HistoryLandscapeCard(item: WatchHistoryItem, onClick: () -> Unit, modifier: Modifier = Modifier, aspect: Float = 16f / 9f) {
    // The share watched, clamped to 0..1; a duration of 0 or less gives 0 instead of dividing by
    // zero. For example 1800 of 3600 seconds gives 0.5, half the bar.
    val fraction = if (item.duration > 0) (item.progress / item.duration).toFloat().coerceIn(0f, 1f) else 0f
    // Truncates fractional seconds: 125.9 becomes 125, shown as 2:05.
    val seconds = item.progress.toLong()
    // Minutes are not folded into hours, so 3725 seconds shows as 62:05.
    val watched = "看到 %d:%02d".format(seconds / 60, seconds % 60)
    // Width is capped at 240 dp; the height follows the aspect, 135 dp at the default 16:9.
    Column(modifier = modifier.widthIn(max = 240.dp)) {
        CardSurface(onClick, Modifier.fillMaxWidth().aspectRatio(aspect)) {
            Box {
                MediaCardImage(item.cover, item.title, true, true, Modifier.fillMaxSize())
                // A 4 dp track along the bottom edge of the image, drawn over it.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(DorrerixColors.glassBaseDeep)) {
                    // The filled part takes the track's width times the fraction, so 0 draws no
                    // fill and 1 fills it.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(DorrerixColors.goldPrimary))
                }
            }
        }
        // Without a label, the zero-based episode index is shown counting from one, so episode 0
        // reads "第1集".
        CardCaption(item.title, listOf(item.episodeLabel.ifBlank { "第${item.episode + 1}集" }, watched).joinToString(" · "))
    }
}
