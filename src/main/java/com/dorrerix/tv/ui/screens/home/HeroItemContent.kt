/*
 * Draws the 352dp home hero banner for one featured film: a full-width background image, dark
 * gradient overlays, the top navigation bar, the title and metadata block with play and detail
 * buttons, and page dots for the hero carousel. HomeHeroContent receives everything from its
 * caller, including the shared heroIndex state and the list scroll state, and Render reads them on
 * each composition. Render picks the background from the backdrop, falling back to the poster when
 * the backdrop is blank or fails to load. It then chooses a landscape or portrait layout, which
 * loaded image sizes can update.
 */
package com.dorrerix.tv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.ui.components.GlassSecondaryButton
import com.dorrerix.tv.ui.components.GoldPrimaryButton
import com.dorrerix.tv.ui.components.TopNavBar
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the inputs for one hero composition. currentHero is passed separately and is not looked up
 * from heroIndex here. heroList is used only for its size, and heroIndex is read, never written,
 * to mark the active dot.
 */
internal class HomeHeroContent(
    private val currentHero: FilmCard?,
    private val state: HomeUiState,
    private val memberName: String?,
    private val onSelectChannel: (TvChannel) -> Unit,
    private val onOpenSearch: () -> Unit,
    private val onOpenProfile: () -> Unit,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val heroList: List<FilmCard>,
    private val onQuickPlay: (FilmCard) -> Unit,
    private val onOpenDetail: (FilmCard) -> Unit,
    private val heroIndex: MutableIntState,
) {
    /**
     * Composable entry point; every derived value below is recomputed when currentHero changes,
     * because the remember keys include its id.
     */
    @Composable
    fun Render() {
        val current = currentHero
        val context = LocalContext.current
        // Keyed on id and backdrop, so a failure flag from one film resets to false when the hero
        // switches to another film or its backdrop URL changes.
        var backdropLoadFailed by remember(current?.id, current?.backdrop) { mutableStateOf(false) }
        // After a failed load this becomes empty, which pushes heroImage and resolvedPoster over
        // to the poster.
        val resolvedBackdrop = if (!backdropLoadFailed) current?.backdrop ?: "" else ""
        // Example: backdrop "" and poster "p.jpg" gives heroImage "p.jpg"; with no current hero it
        // is "", and nothing is drawn.
        val heroImage = resolvedBackdrop.ifBlank { current?.poster ?: "" }
        // If the poster is blank the backdrop stands in, so the portrait card can still show an
        // image when only a backdrop exists.
        val resolvedPoster = current?.poster?.ifBlank { resolvedBackdrop } ?: ""
        // Re-seeded whenever heroImage or resolvedPoster changes, e.g. after a backdrop error
        // swaps heroImage to the poster; the onSuccess callbacks below can then overwrite it.
        var isPortraitHero by remember(current?.id, heroImage, resolvedPoster) {
            mutableStateOf(initialPortraitHeroMode(resolvedBackdrop, current?.poster ?: ""))
        }
        // Remembered without keys so the same transformation instance is reused across
        // recompositions and hero changes.
        val blurBackdrop = remember { AmbientBlurTransformation(6, 3) }
        // Saturation 1.15 boosts colour by 15% to offset the dimming; it is applied only to the
        // blurred portrait background.
        val heroColorFilter: ColorFilter? = remember {
            ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(1.15f) })
        }

        Box(
            Modifier
                .fillMaxWidth()
                .height(352.dp)
                .clipToBounds()
        ) {
            // Skips the background image entirely when there is no hero or no usable URL; the
            // gradients still paint over the empty box.
            if (current != null && heroImage.isNotBlank()) {
                // Portrait mode uses the image as a blurred, faded ambient fill behind the
                // separate poster card drawn further down.
                if (isPortraitHero) {
                    // allowHardware(false) requests a software bitmap for the blur transformation
                    // to work on.
                    AsyncImage(
                        model = remember(heroImage) {
                            ImageRequest.Builder(context)
                                .data(heroImage)
                                .allowHardware(false)
                                .transformations(blurBackdrop)
                                .crossfade(true)
                                .build()
                        },
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Scaling by 1.14 enlarges the image past the box, and
                                // clipToBounds crops the overflow, so the blurred edges stay out
                                // of view.
                                scaleX = 1.14f
                                scaleY = 1.14f
                                alpha = 0.62f
                            },
                        contentScale = ContentScale.Crop,
                        colorFilter = heroColorFilter,
                    )
                } else {
                    // Landscape mode shows heroImage sharp and cropped to fill the banner.
                    AsyncImage(
                        model = remember(heroImage) {
                            ImageRequest.Builder(context)
                                .data(heroImage)
                                .crossfade(true)
                                .build()
                        },
                        contentDescription = current.title,
                        modifier = Modifier.fillMaxSize(),
                        onSuccess = { state ->
                            val drawable = state.result.drawable
                            if (shouldUsePortraitHeroLayout(drawable.intrinsicWidth, drawable.intrinsicHeight)) {
                                // Only ever switches to portrait here; a wide image leaves the
                                // flag as it was, so this callback never forces landscape.
                                isPortraitHero = true
                            }
                        },
                        // 背景图加载失败时改用海报
                        onError = {
                            if (
                                !backdropLoadFailed &&
                                current.poster.isNotBlank() &&
                                heroImage != current.poster
                            ) {
                                // Fires only on the first failure and only when a different,
                                // non-blank poster exists. Because heroImage then becomes the
                                // poster, a second error fails the heroImage != poster check, so
                                // the fallback cannot loop.
                                backdropLoadFailed = true
                            }
                        },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // 左侧：深色渐变
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to DorrerixColors.bgObsidian,
                            0.42f to DorrerixColors.bgObsidian.copy(alpha = 0.84f),
                            0.78f to Color.Transparent,
                        )
                    )
            )
            // 上下暗化
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to DorrerixColors.bgObsidian.copy(alpha = 0.65f),
                            0.25f to Color.Transparent,
                            0.72f to DorrerixColors.bgObsidian.copy(alpha = 0.5f),
                            1f to DorrerixColors.bgObsidian,
                        )
                    )
            )
            // The foreground poster card exists only in portrait mode. Its 2:3 box fills the
            // banner height minus padding: 352 - 66 - 38 = 248dp tall, so about 165dp wide.
            if (current != null && isPortraitHero && resolvedPoster.isNotBlank()) {
                // shadow comes before clip in the chain so the shadow is drawn outside the rounded
                // shape instead of being cut off by it.
                val posterShape = DorrerixDimens.mediaCardShape
                Box(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(top = 66.dp, end = 56.dp, bottom = 38.dp)
                        .fillMaxHeight()
                        .aspectRatio(2f / 3f)
                        .shadow(
                            elevation = 24.dp,
                            shape = posterShape,
                            clip = false,
                            ambientColor = Color.Black,
                            spotColor = Color.Black,
                        )
                        .clip(posterShape)
                        .background(DorrerixColors.bgElevated)
                        .border(1.dp, Color.White.copy(alpha = 0.16f), posterShape)
                ) {
                    // Loads resolvedPoster, which may be the same URL as the background.
                    AsyncImage(
                        model = remember(resolvedPoster) {
                            ImageRequest.Builder(context)
                                .data(resolvedPoster)
                                .crossfade(true)
                                .build()
                        },
                        contentDescription = current.title,
                        modifier = Modifier.fillMaxSize(),
                        onSuccess = { state ->
                            if (heroImage == resolvedPoster) {
                                val drawable = state.result.drawable
                                isPortraitHero = shouldUsePortraitHeroLayout(
                                    drawable.intrinsicWidth,
                                    drawable.intrinsicHeight,
                                )
                            }
                        },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // 顶栏
            TopNavBar(
                "home",
                state.data.channels,
                memberName,
                {},
                onSelectChannel,
                onOpenSearch,
                onOpenProfile,
                {
                    // This callback, passed to the nav bar, scrolls the home list back to item 0
                    // on the caller's coroutine scope; animateScrollToItem suspends, so it needs
                    // launch.
                    scope.launch { listState.animateScrollToItem(0) }
                },
                Modifier.align(Alignment.TopCenter),
            )
            // 信息层
            if (current != null) {
                // Bottom-left info block. The width cap is 620dp in portrait and 560dp in
                // landscape, so in portrait there is more room for text beside the poster card.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(
                            start = 48.dp,
                            end = 48.dp,
                            bottom = 26.dp,
                        )
                        .widthIn(max = if (isPortraitHero) 620.dp else 560.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        current.title,
                        color = DorrerixColors.textPrimary,
                        fontSize = 38.sp,
                        fontWeight = FontWeight.ExtraBold,
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Fixed gap under the title even when the meta line below turns out empty.
                    Spacer(Modifier.height(6.dp))
                    // Example: genres [Drama, Crime, War], year "1994", rate "9.1" gives "Drama ·
                    // Crime · 1994 · ★ 9.1". Only the first two genres are kept.
                    val meta = buildList {
                        if (current.genres.isNotEmpty()) add(current.genres.take(2).joinToString(" · "))
                        if (current.year.isNotBlank()) add(current.year)
                        if (current.rate.isNotBlank()) add("★ ${current.rate}")
                    }.joinToString(" · ")
                    // With no genres, year or rate the list joins to "", and the line is omitted.
                    if (meta.isNotBlank()) {
                        Text(meta, color = DorrerixColors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                    // The spacer sits inside this check so a missing synopsis leaves no extra 8dp
                    // gap.
                    if (current.synopsis.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            current.synopsis,
                            color = DorrerixColors.textMuted,
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 520.dp),
                        )
                    }
                    // Separates the buttons from whichever text line ended up last.
                    Spacer(Modifier.height(18.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons pass the card that was current at composition time to the
                        // caller.
                        GoldPrimaryButton("立即播放", Icons.Rounded.PlayArrow) { onQuickPlay(current) }
                        GlassSecondaryButton("查看详情", Icons.Rounded.Info) { onOpenDetail(current) }
                    }
                }
            }
            // 指示器
            if (heroList.size > 1) {
                Row(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = if (isPortraitHero) 56.dp else 48.dp,
                            bottom = if (isPortraitHero) 16.dp else 26.dp,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Reading heroIndex.intValue here means a change of index by the caller
                    // recomposes these dots. The active one is a 22dp gold pill; the others are
                    // 6dp translucent dots.
                    for (i in heroList.indices) {
                        Box(
                            Modifier
                                .height(6.dp)
                                .width(if (i == heroIndex.intValue) 22.dp else 6.dp)
                                .clip(CircleShape)
                                .background(
                                    if (i == heroIndex.intValue) DorrerixColors.goldPrimary else Color.White.copy(alpha = .28f),
                                )
                        )
                    }
                }
            }
        }
    }
}
