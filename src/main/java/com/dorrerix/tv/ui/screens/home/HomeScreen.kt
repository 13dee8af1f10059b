/*
 * Renders the home screen of a TV app from a HomeUiState. It shows one of three modes: a
 * full-screen loading view, a connection-error panel, or the main scrolling content with a
 * rotating hero. HomeScreen keeps the hero index and the list scroll state itself and hands them,
 * with all callbacks, to HomeLazyColumnContent. A timer effect keyed on the hero list advances the
 * index. ShelfHeader draws a shelf title with an optional focusable action chip, and two pure
 * helpers decide on a portrait hero layout: one from the backdrop and poster strings, one from
 * image dimensions.
 */
package com.dorrerix.tv.ui.screens.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.GlassSecondaryButton
import com.dorrerix.tv.ui.components.GoldPrimaryButton
import com.dorrerix.tv.ui.components.ProvideEdgePaddingBringIntoView
import com.dorrerix.tv.ui.components.TopNavBar
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.DorrerixTransitions
import com.dorrerix.tv.ui.theme.flowingGlazeBorder
import com.dorrerix.tv.ui.theme.liquidGlassPanel

import kotlinx.coroutines.delay

/**
 * All data and navigation come in through parameters. The only state created here is the hero
 * index, the list scroll state and a coroutine scope, and all three are passed down to the content
 * list rather than used in this function.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    memberName: String?,
    onRefresh: () -> Unit,
    onSelectChannel: (TvChannel) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenDetail: (FilmCard) -> Unit,
    onQuickPlay: (FilmCard) -> Unit,
    onResumeHistory: (WatchHistoryItem) -> Unit,
) {
    // 首页：Hero 多图轮播 + 各货架
    val hero = state.data.hero
    // Keying remember on the hero list creates a fresh state at 0 whenever a list that is not
    // equal to the last one arrives. A reload that yields an equal list keeps the current index.
    val heroIndexState = remember(hero) { mutableIntStateOf(0) }
    // The delegate reads and writes through heroIndexState. The state object itself also goes to
    // HomeLazyColumnContent, so that code can read or change the same index.
    var heroIndex by heroIndexState
    // getOrNull makes currentHero null when the list is empty, where the index is 0 but there is
    // no element 0.
    val currentHero = hero.getOrNull(heroIndex)
    // Both are remembered outside AnimatedContent, so the scroll position and the scope survive
    // switches between loading, error and content modes.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Hero 轮播：多张时每 9s 自动切换
    LaunchedEffect(hero) {
        // With zero or one hero the effect returns at once and nothing rotates.
        if (hero.size > 1) {
            // This loop only stops when the effect is cancelled, either because the hero list
            // changes or because the screen leaves composition.
            while (true) {
                // The wait comes before each change, so every hero, including the first after a
                // new list, stays up for the full 9000 ms.
                delay(9000)
                // Wraps around, e.g. with 3 heroes the index goes 0, 1, 2, 0. The effect is keyed
                // on the list, as the index state is, so a new list restarts the timer and the
                // loop turns the new list's index.
                heroIndex = (heroIndex + 1) % hero.size
            }
        }
    }

    // The full-screen modes are used only when there are neither heroes nor shelves. Once either
    // exists, the content stays during a refresh or after an error. Loading is checked first, so
    // loading plus an error with no data shows "loading".
    val contentMode = when {
        state.loading && hero.isEmpty() && state.data.shelves.isEmpty() -> "loading"
        state.error != null && hero.isEmpty() && state.data.shelves.isEmpty() -> "error"
        else -> "content"
    }
    // The ambient background sits outside AnimatedContent, so it stays in place while modes
    // cross-fade.
    Box(Modifier.fillMaxSize().background(LiquidGlassBrushes.ambientBackground)) {
        // Animation runs only when the mode string changes. Data updates within the same mode just
        // recompose.
        AnimatedContent(
            targetState = contentMode,
            transitionSpec = DorrerixTransitions.contentTransform(),
            label = "home_content",
        ) { mode ->
            when (mode) {
                "loading" -> Column(Modifier.fillMaxSize()) {
                    // The error branch repeats this exact TopNavBar call, so both empty modes keep
                    // the bar with the same channels and callbacks.
                    TopNavBar("home", state.data.channels, memberName, onRefresh, onSelectChannel, onOpenSearch, onOpenProfile)
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        TvLoadingIndicator()
                    }
                }
                "error" -> Column(Modifier.fillMaxSize()) {
                    TopNavBar("home", state.data.channels, memberName, onRefresh, onSelectChannel, onOpenSearch, onOpenProfile)
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(
                            modifier = Modifier
                                .liquidGlassPanel(DorrerixDimens.corner2Px)
                                .padding(horizontal = 36.dp, vertical = 28.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("无法连接到赞片 CMS 服务端", color = DorrerixColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            // state.error was non-null when this mode was chosen, but the branch
                            // reads the current state. The fallback covers an error that has since
                            // become null.
                            Text(state.error ?: "", color = DorrerixColors.textMuted, fontSize = 14.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                // Retry uses the same onRefresh as the navigation bar, and the
                                // second button goes through onOpenProfile.
                                GoldPrimaryButton("重新连接", Icons.Rounded.Refresh, onClick = onRefresh)
                                GlassSecondaryButton("配置服务器地址", Icons.Rounded.Settings, onClick = onOpenProfile)
                            }
                        }
                    }
                }
                else -> {
                    ProvideEdgePaddingBringIntoView(28.dp, 40.dp) {
                        // The call returns a function that is invoked at once inside the
                        // provider's content. Both the hero list and the index state are passed,
                        // so the list can show the current hero and change it.
                        HomeLazyColumnContent(
                            listState = listState,
                            currentHero = currentHero,
                            state = state,
                            memberName = memberName,
                            onSelectChannel = onSelectChannel,
                            onOpenSearch = onOpenSearch,
                            onOpenProfile = onOpenProfile,
                            scope = scope,
                            onQuickPlay = onQuickPlay,
                            onOpenDetail = onOpenDetail,
                            heroList = hero,
                            heroIndex = heroIndexState,
                            onResumeHistory = onResumeHistory,
                        ).invoke()
                    }
                }
            }
        }
    }

}

/**
 * 首页货架标题。若 [actionLabel] 非空，右侧渲染一个可聚焦的按钮，点击触发 [onAction]。
 */
@Composable
internal fun ShelfHeader(
    title: String,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = DorrerixColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // isNullOrBlank hides the chip for a null, empty or whitespace-only label, and onAction
        // then has no trigger. The same check smart-casts actionLabel to non-null for the Text
        // below.
        if (!actionLabel.isNullOrBlank()) {
            // focusedScale of 1.0 keeps the chip from growing on focus, so focus shows only
            // through the colours and the gold border. A press shrinks it to 98%.
            Surface(
                onClick = onAction,
                shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.corner2Px),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = DorrerixColors.glassBase,
                    contentColor = DorrerixColors.textSecondary,
                    focusedContainerColor = DorrerixColors.glassBaseFocused,
                    focusedContentColor = DorrerixColors.goldLight,
                    pressedContainerColor = DorrerixColors.glassBaseDeep,
                    pressedContentColor = DorrerixColors.goldPrimary,
                ),
                scale = ClickableSurfaceDefaults.scale(
                    focusedScale = 1.0f,
                    pressedScale = 0.98f,
                ),
                border = ClickableSurfaceDefaults.border(
                    border = Border(
                        border = BorderStroke(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush),
                        shape = DorrerixDimens.corner2Px,
                    ),
                    focusedBorder = Border(
                        border = BorderStroke(DorrerixDimens.hairlineFocusedWidth, LiquidGlassBrushes.hairlineGoldRimBrush),
                        shape = DorrerixDimens.corner2Px,
                    ),
                ),
                modifier = Modifier.flowingGlazeBorder(DorrerixDimens.corner2Px),
            ) {
                Text(
                    actionLabel,
                    fontSize = 12.5.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
        }
    }
}

// 有海报且没有独立的背景图（或背景图与海报相同）时，初始按竖版 Hero 展示
fun initialPortraitHeroMode(backdrop: String, poster: String): Boolean {
    // Trimming makes whitespace-only strings count as empty and lets URLs that differ only in
    // surrounding spaces compare equal.
    val trimmedBackdrop = backdrop.trim()
    val trimmedPoster = poster.trim()
    // Without a poster the result is false whatever the backdrop, e.g. ("", "") gives false.
    if (trimmedPoster.isEmpty()) {
        return false
    }
    // For example, ("", "p.jpg") and (" p.jpg ", "p.jpg") give true, while ("b.jpg", "p.jpg")
    // gives false.
    return trimmedBackdrop.isEmpty() || trimmedBackdrop == trimmedPoster
}

// 宽高比小于 1.35 的图片按竖版 Hero 布局展示
fun shouldUsePortraitHeroLayout(imageWidth: Int, imageHeight: Int): Boolean =
    imageWidth > 0 && imageHeight > 0 && imageWidth.toFloat() / imageHeight < 1.35f
