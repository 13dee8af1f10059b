/*
 * Renders a TV category browser: a header with the logo, channel title, film count, four filter
 * pills, a reset button and a clock; an optional strip of filter options under the header; a
 * sub-category column on the left; and a grid area on the right that shows loading, empty or
 * content. The screen keeps only two pieces of local state, the open menu key and the grid scroll
 * state. Filter values come from CategoryUiState, and every change leaves through the callbacks.
 * Two effects tie the grid to that state: one resets scroll when the channel or a filter changes,
 * the other asks for more items near the end. Giving focus to the header also scrolls the grid
 * back to the top through scrollGridToTop.
 */
package com.dorrerix.tv.ui.screens.category

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.SortOption
import com.dorrerix.tv.data.api.TvSubCategory
import com.dorrerix.tv.ui.components.EdgePaddedLazyRow
import com.dorrerix.tv.ui.components.ProvideEdgePaddingBringIntoView
import com.dorrerix.tv.ui.components.StatusClock
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.components.DorrerixLogo
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.DorrerixTransitions
import com.dorrerix.tv.ui.theme.flowingGlazeBorder
import com.dorrerix.tv.ui.theme.liquidGlassPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** The sorts the strip offers when the server sends none. */
private val fallbackSorts = listOf(
    SortOption("默认排序", ""),
    SortOption("最新上线", "time"),
    SortOption("热门趋势", "hot"),
    SortOption("最高评分", "rate"),
)

/**
 * Draws the screen from state and sends user choices out through the callbacks. Filter pills only
 * open or close the option strip here; picking a value goes through CategoryOptionItem and
 * SubCategoryItem, which receive the same select callbacks.
 */
@Composable
fun CategoryScreen(
    state: CategoryUiState,
    onSelectGenre: (String) -> Unit,
    onSelectYear: (String) -> Unit,
    onSelectRegion: (String) -> Unit,
    onSelectSort: (String) -> Unit,
    onResetFilters: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenDetail: (FilmCard) -> Unit,
) {
    // Holds null when no strip is shown, or one of "genre", "year", "region" or "sort". A pill
    // sets its own key or clears it if already open, and the reset button clears it.
    var openMenu by remember { mutableStateOf<String?>(null) }
    // The grid state is created here rather than inside the grid content, so the scroll position
    // and the two effects below survive AnimatedContent switching between modes.
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Null when no channel in state.channels has a path equal to channelPath, and then the
    // fallback sub-categories are used.
    val channel = state.channels.firstOrNull { it.path == state.channelPath }
    // Falls back to a fixed list when the channel is missing or has no sub-categories. All
    // fallback entries share id 0L, so the sidebar keys its items by title, and titles must stay
    // unique because duplicate keys throw in a LazyColumn.
    val subCategories = channel?.subCategories?.takeIf { it.isNotEmpty() } ?: listOf(
        TvSubCategory(0L, "全部", "", "all"),
        TvSubCategory(0L, "动作", "动作"),
        TvSubCategory(0L, "科幻", "科幻"),
        TvSubCategory(0L, "悬疑", "悬疑"),
        TvSubCategory(0L, "喜剧", "喜剧"),
        TvSubCategory(0L, "爱情", "爱情"),
    )

    // Restarts whenever the channel or any of the four filters changes and jumps the grid to the
    // first item without animation, so a new result set starts at the top. A change to items alone
    // does not restart it, so paging keeps the scroll position.
    LaunchedEffect(
        state.channelPath,
        state.selectedGenre,
        state.selectedYear,
        state.selectedRegion,
        state.selectedSort,
    ) {
        gridState.scrollToItem(0)
    }

    // The keys restart the collector whenever count or loading flags change, so the lambda never
    // checks stale values captured at launch. Example: with 30 items the threshold is 24, and
    // reaching index 24 calls onLoadMore once. When loadingMore turns true, the restarted flow
    // emits the same index and the check fails. When 30 more items arrive, index 26 is below 54
    // and nothing fires. With no items the index is -1, which is at least -6, so an empty list
    // with hasMore asks for more once loading is false.
    LaunchedEffect(gridState, state.items.size, state.hasMore, state.loading, state.loadingMore) {
        // Yields -1 while the grid shows no items, and distinctUntilChanged keeps small scrolls
        // inside the same last row from repeating the request.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (
                    !state.loading &&
                    !state.loadingMore &&
                    state.hasMore &&
                    (lastVisibleIndex >= (state.items.size - 6))
                ) {
                    onLoadMore()
                }
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground)
    ) {
        // 头部一条：Logo | 频道名+全部计数 | 筛选入口（内联展开选项）| 重置 | 时钟
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    if (focusState.hasFocus) {
                        scrollGridToTop(scope, gridState)
                    }
                }
                .padding(horizontal = 40.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DorrerixLogo()
            Spacer(Modifier.width(34.dp))
            Text(
                text = state.channelTitle,
                color = DorrerixColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // 标题旁的影片总数
            if (state.total > 0) {
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "${state.total}部",
                    color = DorrerixColors.textMuted,
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.width(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank value means no selection and shows the placeholder. Any other value is
                // shown as it stands.
                val selectedGenreLabel = state.selectedGenre.ifBlank { "全部类型" }
                FilterDropdownPill(
                    label = selectedGenreLabel,
                    active = openMenu == "genre" || state.selectedGenre.isNotBlank(),
                    onClick = { openMenu = if (openMenu == "genre") null else "genre" }
                )

                val selectedYearLabel = state.selectedYear.ifBlank { "年份" }
                FilterDropdownPill(
                    label = selectedYearLabel,
                    active = openMenu == "year" || state.selectedYear.isNotBlank(),
                    onClick = { openMenu = if (openMenu == "year") null else "year" }
                )

                val selectedRegionLabel = state.selectedRegion.ifBlank { "地区" }
                FilterDropdownPill(
                    label = selectedRegionLabel,
                    active = openMenu == "region" || state.selectedRegion.isNotBlank(),
                    onClick = { openMenu = if (openMenu == "region") null else "region" }
                )

                // The sort value is matched against the same list the strip shows. For example,
                // value "hot" with no server sorts gives "热门趋势".
                val selectedSortLabel = if (state.selectedSort.isBlank()) {
                    "排序"
                } else {
                    // The label is looked up in the sort list the strip shows; a value that is
                    // not in that list shows the generic "排序".
                    state.filters.sorts.ifEmpty { fallbackSorts }.firstOrNull { it.value == state.selectedSort }?.label ?: "排序"
                }
                FilterDropdownPill(
                    label = selectedSortLabel,
                    active = openMenu == "sort" || state.selectedSort.isNotBlank(),
                    onClick = { openMenu = if (openMenu == "sort") null else "sort" }
                )
            }
            // The weighted spacer takes the remaining width, pushing the reset button and clock to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // The strip is closed before onResetFilters runs, so no option row stays open over the
            // cleared filters.
            FilterResetButton(
                highlighted = state.hasActiveFilters,
                onClick = {
                    openMenu = null
                    onResetFilters()
                }
            )
            Spacer(Modifier.width(14.dp))
            StatusClock()
        }

        // 筛选选项展开为头部下的一行玻璃横条
        if (openMenu != null) {
            // Each option is a label-to-value pair. Genre, year and region use the same string for
            // both, while sort keeps its display label apart from its server value. Each list
            // falls back to a fixed set when the server list is empty.
            val options = when (openMenu) {
                "genre" -> (state.filters.genres.ifEmpty {
                    listOf("全部", "剧情", "动作", "科幻", "悬疑", "喜剧", "爱情", "惊悚", "动画")
                }).map { it to it }
                "year" -> (state.filters.years.ifEmpty {
                    listOf("全部", "2026", "2025", "2024", "2023", "2022", "20年代", "10年代")
                }).map { it to it }
                "region" -> (state.filters.regions.ifEmpty {
                    listOf("全部", "大陆", "香港", "台湾", "美国", "英国", "日本", "韩国")
                }).map { it to it }
                "sort" -> (state.filters.sorts.ifEmpty { fallbackSorts }).map { it.label to it.value }
                else -> emptyList()
            }
            // The strip is drawn in the focused glass style even when none of its items holds
            // focus.
            EdgePaddedLazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp, vertical = 4.dp)
                    .liquidGlassPanel(corner = DorrerixDimens.corner2Px, focused = true)
                    .padding(vertical = 8.dp),
                horizontalPadding = 14.dp,
                verticalPadding = 2.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are addressed by index with no key. Each item gets the whole option list
                // and the open menu key and decides inside CategoryOptionItem which select
                // callback to use.
                items(options.size) { index ->
                    CategoryOptionItem(
                        options = options,
                        index = index,
                        state = state,
                        onSelectGenre = onSelectGenre,
                        onSelectYear = onSelectYear,
                        onSelectRegion = onSelectRegion,
                        onSelectSort = onSelectSort,
                        openMenuState = openMenu
                    )
                }
            }
        }

        // Fills the rest of the column under the header and any open strip.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 36.dp,
                    top = 6.dp,
                    end = 40.dp,
                    bottom = 14.dp
                )
        ) {
            // 左侧子分类栏（窄玻璃面板）
            ProvideEdgePaddingBringIntoView(
                horizontal = 12.dp,
                vertical = 18.dp
            ) {
                // The sidebar width is fixed at 126dp, so long sub-category titles must fit inside
                // it.
                LazyColumn(
                    modifier = Modifier
                        .width(126.dp)
                        .fillMaxHeight()
                        .liquidGlassPanel(corner = DorrerixDimens.corner2Px)
                        .padding(horizontal = 8.dp),
                    contentPadding = PaddingValues(top = 12.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each sub-category row receives only onSelectGenre, so a sub-category tap is
                    // handled as a genre choice.
                    items(subCategories, key = { it.title }) { subCategory ->
                        SubCategoryItem(
                            subCategory = subCategory,
                            state = state,
                            onSelectGenre = onSelectGenre
                        )
                    }
                }
            }

            Spacer(Modifier.width(20.dp))

            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The loader shows only when nothing is on screen yet. Example: loading=true with
                // 40 items gives "content", so a refresh or page load keeps the current grid
                // visible.
                val viewMode = when {
                    state.loading && state.items.isEmpty() -> "loading"
                    state.items.isEmpty() -> "empty"
                    else -> "content"
                }
                // The transition runs only when the mode string changes, not when items change
                // inside "content".
                AnimatedContent(
                    targetState = viewMode,
                    transitionSpec = DorrerixTransitions.contentTransform(),
                    label = "category_grid"
                ) { mode ->
                    when (mode) {
                        "loading" -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                TvLoadingIndicator()
                            }
                        }
                        "empty" -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = state.error ?: "当前筛选条件下暂无影片",
                                    color = DorrerixColors.textMuted
                                )
                            }
                        }
                        else -> {
                            // Bring-into-view padding keeps focused cards 26dp and 34dp away from
                            // the grid edges when the grid scrolls.
                            ProvideEdgePaddingBringIntoView(
                                horizontal = 26.dp,
                                vertical = 34.dp
                            ) {
                                CategoryGridContent(
                                    gridState = gridState,
                                    state = state,
                                    onOpenDetail = onOpenDetail
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 顶栏筛选控件：焦点只改本地背景 / 边框 / 描边光，不做大幅缩放。
 */
@Composable
private fun FilterDropdownPill(
    label: String,
    active: Boolean,
    onClick: () -> Unit
) {
    // Applies the shared corner to every interaction state of the surface.
    val shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
        shape = DorrerixDimens.corner2Px
    )

    // Active changes only the resting colors; focused and pressed look the same whether or not the
    // pill is active.
    val surfaceColors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
        containerColor = if (active) DorrerixColors.goldGlassSubtle else DorrerixColors.glassBase,
        contentColor = if (active) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
        focusedContainerColor = DorrerixColors.glassBaseFocused,
        focusedContentColor = DorrerixColors.goldLight,
        pressedContainerColor = DorrerixColors.glassBaseDeep,
        pressedContentColor = DorrerixColors.goldPrimary
    )

    // At rest the hairline is gold only when active; with focus it is always gold and uses the
    // wider focused width.
    val surfaceBorder = androidx.tv.material3.ClickableSurfaceDefaults.border(
        border = androidx.tv.material3.Border(
            border = androidx.compose.foundation.BorderStroke(
                width = DorrerixDimens.hairlineWidth,
                brush = if (active) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush
            ),
            shape = DorrerixDimens.corner2Px
        ),
        focusedBorder = androidx.tv.material3.Border(
            border = androidx.compose.foundation.BorderStroke(
                width = DorrerixDimens.hairlineFocusedWidth,
                brush = LiquidGlassBrushes.hairlineGoldRimBrush
            ),
            shape = DorrerixDimens.corner2Px
        )
    )

    // Focus keeps the pill at full size and a press shrinks it to 98 percent, so a row of pills
    // does not shift or overlap when focus moves.
    val surfaceScale = androidx.tv.material3.ClickableSurfaceDefaults.scale(
        focusedScale = 1f,
        pressedScale = 0.98f
    )

    // The glow adds a gold elevation shadow only while focused.
    Surface(
        onClick = onClick,
        modifier = Modifier.flowingGlazeBorder(DorrerixDimens.corner2Px),
        shape = shape,
        colors = surfaceColors,
        scale = surfaceScale,
        border = surfaceBorder,
        glow = androidx.tv.material3.ClickableSurfaceDefaults.glow(
            focusedGlow = androidx.tv.material3.Glow(elevationColor = DorrerixColors.goldGlow, elevation = 12.dp)
        )
    ) {
        // The sheen is painted inside the surface behind the label, on top of the container color.
        Row(
            modifier = Modifier
                .background(LiquidGlassBrushes.specularSheen)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
            )
            // The arrow is decorative, so its description is null and the label carries the
            // meaning.
            Icon(
                imageVector = Icons.Rounded.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/**
 * Styled like FilterDropdownPill, with highlighted in place of active, so the reset button turns
 * gold whenever filters are applied. It always calls onClick, even when no filter is set.
 */
@Composable
private fun FilterResetButton(
    highlighted: Boolean,
    onClick: () -> Unit
) {
    val shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(
        shape = DorrerixDimens.corner2Px
    )

    val surfaceColors = androidx.tv.material3.ClickableSurfaceDefaults.colors(
        containerColor = if (highlighted) DorrerixColors.goldGlassSubtle else DorrerixColors.glassBase,
        contentColor = if (highlighted) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
        focusedContainerColor = DorrerixColors.glassBaseFocused,
        focusedContentColor = DorrerixColors.goldLight,
        pressedContainerColor = DorrerixColors.glassBaseDeep,
        pressedContentColor = DorrerixColors.goldPrimary
    )

    val surfaceBorder = androidx.tv.material3.ClickableSurfaceDefaults.border(
        border = androidx.tv.material3.Border(
            border = androidx.compose.foundation.BorderStroke(
                width = DorrerixDimens.hairlineWidth,
                brush = if (highlighted) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush
            ),
            shape = DorrerixDimens.corner2Px
        ),
        focusedBorder = androidx.tv.material3.Border(
            border = androidx.compose.foundation.BorderStroke(
                width = DorrerixDimens.hairlineFocusedWidth,
                brush = LiquidGlassBrushes.hairlineGoldRimBrush
            ),
            shape = DorrerixDimens.corner2Px
        )
    )

    val surfaceScale = androidx.tv.material3.ClickableSurfaceDefaults.scale(
        focusedScale = 1f,
        pressedScale = 0.98f
    )

    Surface(
        onClick = onClick,
        modifier = Modifier.flowingGlazeBorder(DorrerixDimens.corner2Px),
        shape = shape,
        colors = surfaceColors,
        scale = surfaceScale,
        border = surfaceBorder,
        glow = androidx.tv.material3.ClickableSurfaceDefaults.glow(
            focusedGlow = androidx.tv.material3.Glow(elevationColor = DorrerixColors.goldGlow, elevation = 12.dp)
        )
    ) {
        Row(
            modifier = Modifier
                .background(LiquidGlassBrushes.specularSheen)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has its own description, and the text "重置" follows it.
            Icon(
                imageVector = Icons.Rounded.RestartAlt,
                contentDescription = "重置筛选",
                modifier = Modifier.size(16.dp)
            )
            Text(
                text = "重置",
                fontSize = 13.sp,
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}

/**
 * Fire-and-forget: each call launches a new coroutine in the given scope, so repeated header focus
 * changes can start overlapping scrolls.
 */
private fun scrollGridToTop(scope: CoroutineScope, gridState: LazyGridState) {
    scope.launch {
        gridState.animateScrollToItem(0)
        // The short pause lets the scroll settle before its position is checked.
        delay(80)
        // 滚动动画可能被打断，未到顶时再补一次
        if (gridState.firstVisibleItemIndex != 0 || gridState.firstVisibleItemScrollOffset != 0) {
            // Only one retry is made; if this animation is also interrupted, the grid may stay
            // below the top.
            gridState.animateScrollToItem(0)
        }
    }
}
