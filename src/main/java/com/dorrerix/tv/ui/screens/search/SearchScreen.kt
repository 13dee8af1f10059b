/*
 * Builds the TV search screen: a left panel for typing a query on an on-screen letter and digit
 * grid or by phone QR scan, and a right panel that shows results in one of two tabs. SearchScreen
 * owns no search data. It draws SearchUiState and sends every edit, tab switch, QR action,
 * load-more request and item open back through callbacks, so the caller must feed the updated
 * state back in. A few effects keep focus and scroll positions in step with that state: initial
 * focus goes to the first key, focus jumps to the first result after a remote search, scroll
 * resets when the query changes, and the site grid asks for more results near its end.
 * scrollResultsToTop and SearchResultTabPill are private helpers used only by SearchScreen.
 */
package com.dorrerix.tv.ui.screens.search

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.ui.components.QrCodeImage
import com.dorrerix.tv.ui.components.TopNavBar
import com.dorrerix.tv.ui.components.TvLoadingIndicator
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

@Composable
fun SearchScreen(
    state: SearchUiState,
    channels: List<TvChannel>,
    selectedChannel: String?,
    onSelectHome: () -> Unit,
    onSelectChannel: (TvChannel) -> Unit,
    onOpenProfile: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSelectTab: (SearchResultTab) -> Unit,
    onToggleQrMode: (Boolean) -> Unit,
    onRefreshQr: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenDetail: (FilmCard) -> Unit,
    onOpenVodItem: (VodSourceInfo, VodDramaItem) -> Unit,
) {
    // The 26 letters followed by the 10 digits, one string per key, giving 36 keys. The grid below
    // has 6 fixed columns, so this makes 6 rows. It is remembered once so the list and its first
    // element stay stable across recompositions.
    val keys = remember {
        ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").map { it.toString() }
    }
    // Both scroll states are hoisted to this level rather than created inside the AnimatedContent
    // branches, so the query-change reset, the load-more watcher and scrollResultsToTop can all
    // reach them whichever tab is showing.
    val resultGridState = rememberLazyGridState()
    val allResourcesListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Attached only to the first key of the letter grid. It therefore has no target while the QR
    // panel is showing.
    val firstOptionFocusRequester = remember { FocusRequester() }
    // Passed to both result composables. Whichever tab is on screen attaches it, so one request
    // can focus the first result of the active tab.
    val firstResultFocusRequester = remember { FocusRequester() }
    // Set once the first key has taken focus, so the startup focus attempt is not run again after
    // that.
    val initialFocusApplied = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. It hides any soft keyboard, because input here
    // comes from the key grid or the phone.
    LaunchedEffect(Unit) {
        keyboardController?.hide()
        if (!initialFocusApplied.value) {
            // After a short wait, try on up to 8 successive frames to focus the first key. The
            // grid may not be laid out yet, and requestFocus throws while the requester is
            // unattached; runCatching absorbs that so the next frame can try again. On the first
            // success it records the flag and leaves the effect. If the screen opens in QR mode,
            // all 8 tries fail and focus is left where the system puts it.
            delay(80)
            repeat(8) {
                androidx.compose.runtime.withFrameNanos { }
                runCatching { firstOptionFocusRequester.requestFocus() }
                    .onSuccess {
                        initialFocusApplied.value = true
                        return@LaunchedEffect
                    }
            }
        }
    }

    // Restarts each time the state reports a new remote search token, and moves focus to the first
    // result. Token 0 is treated as "no remote search yet" and does nothing. The readiness test
    // depends on the tab: the site tab needs at least one result, and the all-resources tab needs
    // a positive item total. For example, token 3 with 20 site results on the site tab triggers
    // the focus attempt, while token 3 with 0 results does not.
    LaunchedEffect(state.remoteSearchToken) {
        val resultsReady = when (state.activeTab) {
            SearchResultTab.SITE -> state.results.isNotEmpty()
            SearchResultTab.ALL_RESOURCES -> state.allResourcesTotalItems > 0
        }
        if (state.remoteSearchToken > 0L && resultsReady) {
            // Waits, then retries on up to 6 frames, because the result grid or list may still be
            // composing inside its AnimatedContent. Any success ends the effect.
            delay(100)
            repeat(6) {
                androidx.compose.runtime.withFrameNanos { }
                runCatching { firstResultFocusRequester.requestFocus() }
                    .onSuccess { return@LaunchedEffect }
            }
        }
    }

    // Keyed on the query, so every edit (typing, delete, clear, a phone send) puts both result
    // lists back at item 0, offset 0. This also runs on first composition.
    LaunchedEffect(state.query) {
        resultGridState.scrollToItem(0, 0)
        allResourcesListState.scrollToItem(0, 0)
    }

    // The keys make the effect restart whenever the tab, result count, hasMore flag or loading
    // flags change. The collect block reads those values from the state captured at launch, so
    // without the restart it would gate on stale values.
    LaunchedEffect(
        resultGridState,
        state.activeTab,
        state.results.size,
        state.hasMore,
        state.loading,
        state.loadingMore,
    ) {
        // Emits the index of the last visible grid item, or -1 when nothing is laid out.
        // distinctUntilChanged stops small scrolls within the same last row from firing repeated
        // checks.
        snapshotFlow {
            val layoutInfo = resultGridState.layoutInfo
            layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (state.activeTab != SearchResultTab.SITE) return@collect
                // No request is made while a first-page or next-page load is in flight, or when
                // the state says nothing more exists. This keeps onLoadMore from being called
                // twice for one page.
                if (!state.hasMore || state.loading || state.loadingMore) return@collect
                if (state.results.isEmpty()) return@collect
                // Prefetch threshold of 6 items before the end. With 40 results, lastIndex is 39,
                // so onLoadMore fires once the last visible index reaches 33 or more.
                if (lastVisibleIndex >= state.results.lastIndex - 6) {
                    onLoadMore()
                }
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground),
    ) {
        // Marks search as the active nav entry. onOpenSearch does nothing because the user is
        // already here. The scroll-to-top action scrolls whichever result tab is active.
        TopNavBar(
            active = "search",
            channels = channels,
            selectedChannel = selectedChannel,
            onSelectHome = onSelectHome,
            onSelectChannel = onSelectChannel,
            onOpenSearch = {},
            onOpenProfile = onOpenProfile,
            onScrollToTop = { scrollResultsToTop(scope, state, resultGridState, allResourcesListState) },
        )

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 44.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left input panel at a fixed 344dp width, containing the query display, the action
            // buttons, and either the key grid or the QR panel.
            Column(
                modifier = Modifier
                    .width(344.dp)
                    .liquidGlassPanel(DorrerixDimens.corner2Px)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Query display box, always drawn in its focused glass style even though it is not
                // focusable itself.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .liquidGlassPanel(DorrerixDimens.corner2Px, focused = true)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // An empty query shows a muted placeholder whose wording depends on whether QR
                    // mode is on.
                    if (state.query.isEmpty()) {
                        Text(
                            text = if (state.qrMode) "手机扫码输入片名或演员…" else "使用下方键盘或手机扫码搜片…",
                            color = DorrerixColors.textMuted,
                            fontSize = 14.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        // weight(1f, fill = false) lets a long query shrink and ellipsize instead
                        // of pushing the caret out of the row. A short query keeps its natural
                        // width, so the caret sits right after the last character.
                        Text(
                            text = state.query,
                            modifier = Modifier.weight(1f, fill = false),
                            color = DorrerixColors.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(2.dp))
                        // Thin gold bar drawn after the text as a static caret.
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .height(18.dp)
                                .background(DorrerixColors.goldPrimary),
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Three buttons share the row by weight 0.9, 0.9 and 1.25. The mode toggle gets
                // 1.25 / 3.05, about 41% of the width left after the 6dp gaps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clears the whole query by sending an empty string.
                    Surface(
                        onClick = { onQueryChange("") },
                        modifier = Modifier.weight(0.9f).flowingGlazeBorder(DorrerixDimens.corner2Px),
                        shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.corner2Px),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = DorrerixColors.glassBase,
                            contentColor = DorrerixColors.textSecondary,
                            focusedContainerColor = DorrerixColors.glassBaseFocused,
                            focusedContentColor = DorrerixColors.goldLight,
                            pressedContainerColor = DorrerixColors.glassBaseDeep,
                            pressedContentColor = DorrerixColors.goldPrimary,
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f, pressedScale = 0.97f),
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
                        glow = ClickableSurfaceDefaults.glow(
                            focusedGlow = Glow(elevationColor = DorrerixColors.goldGlow, elevation = 10.dp),
                        ),
                    ) { SearchButtonLabel("清空") }
                    // Backspace: removes one character, so "ABC" becomes "AB". With an empty query
                    // no callback is sent at all.
                    Surface(
                        onClick = {
                            if (state.query.isNotEmpty()) onQueryChange(state.query.dropLast(1))
                        },
                        modifier = Modifier.weight(0.9f).flowingGlazeBorder(DorrerixDimens.corner2Px),
                        shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.corner2Px),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = DorrerixColors.glassBase,
                            contentColor = DorrerixColors.textSecondary,
                            focusedContainerColor = DorrerixColors.glassBaseFocused,
                            focusedContentColor = DorrerixColors.goldLight,
                            pressedContainerColor = DorrerixColors.glassBaseDeep,
                            pressedContentColor = DorrerixColors.goldPrimary,
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f, pressedScale = 0.97f),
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
                        glow = ClickableSurfaceDefaults.glow(
                            focusedGlow = Glow(elevationColor = DorrerixColors.goldGlow, elevation = 10.dp),
                        ),
                    ) { SearchButtonLabel("删除") }
                    // Toggles input mode by sending the inverse of the current qrMode. While QR
                    // mode is on, its resting fill and rim are gold-tinted so the active mode
                    // stands out even without focus.
                    Surface(
                        onClick = { onToggleQrMode(!state.qrMode) },
                        modifier = Modifier.weight(1.25f).flowingGlazeBorder(DorrerixDimens.corner2Px),
                        shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.corner2Px),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (state.qrMode) DorrerixColors.goldPrimary.copy(alpha = 0.2f) else DorrerixColors.glassBase,
                            contentColor = if (state.qrMode) DorrerixColors.goldLight else DorrerixColors.textSecondary,
                            focusedContainerColor = DorrerixColors.glassBaseFocused,
                            focusedContentColor = DorrerixColors.goldLight,
                            pressedContainerColor = DorrerixColors.glassBaseDeep,
                            pressedContentColor = DorrerixColors.goldPrimary,
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f, pressedScale = 0.97f),
                        border = ClickableSurfaceDefaults.border(
                            border = Border(
                                border = BorderStroke(
                                    DorrerixDimens.hairlineWidth,
                                    if (state.qrMode) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush,
                                ),
                                shape = DorrerixDimens.corner2Px,
                            ),
                            focusedBorder = Border(
                                border = BorderStroke(DorrerixDimens.hairlineFocusedWidth, LiquidGlassBrushes.hairlineGoldRimBrush),
                                shape = DorrerixDimens.corner2Px,
                            ),
                        ),
                        glow = ClickableSurfaceDefaults.glow(
                            focusedGlow = Glow(elevationColor = DorrerixColors.goldGlow, elevation = 10.dp),
                        ),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                        ) {
                            // Shows the icon and label of the mode the button switches to: a
                            // keyboard while in QR mode, and a scanner while in keyboard mode.
                            Icon(
                                imageVector = if (state.qrMode) Icons.Rounded.Keyboard else Icons.Rounded.QrCodeScanner,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                            )
                            Text(
                                text = if (state.qrMode) "键盘输入" else "手机扫码",
                                fontSize = 12.5.sp,
                                fontWeight = if (state.qrMode) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 1,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Swaps between the key grid and the QR panel with the shared content transition,
                // keyed on the qrMode value.
                AnimatedContent(
                    targetState = state.qrMode,
                    transitionSpec = DorrerixTransitions.contentTransform(),
                    label = "search_input_mode",
                ) { qrMode ->
                    if (!qrMode) {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(6),
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each key appends its own character to the current query. Only the
                            // first key, "A", carries the startup focus requester.
                            items(keys) { key ->
                                KeyButton(
                                    label = key,
                                    modifier = if (key == keys.first()) Modifier.focusRequester(firstOptionFocusRequester) else Modifier,
                                    onClick = { onQueryChange(state.query + key) },
                                )
                            }
                        }
                    } else {
                        // QR panel, driven entirely by the status strings in state.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Status dot color: one color for "connected", a warning color for
                            // "expired" or "error", and gold for every other status, including
                            // "loading" and "idle".
                            val qrStatusColor = when (state.qrStatus) {
                                "connected" -> Color(0xFF4ADE80)
                                "expired", "error" -> Color(0xFFF87171)
                                else -> DorrerixColors.goldPrimary
                            }
                            // Status line text. For "error", the state's own error message is
                            // preferred over the generic failure text. Any status not listed here
                            // falls to the waiting-for-scan text.
                            val qrStatusText = when (state.qrStatus) {
                                "connected" -> "手机已连接，支持连续发送"
                                "expired" -> "二维码已过期"
                                "error" -> state.qrError ?: "二维码生成失败"
                                "loading" -> "正在生成扫码搜片二维码…"
                                else -> "等待手机扫码连接"
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(qrStatusColor),
                                )
                                Text(
                                    text = qrStatusText,
                                    color = qrStatusColor,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }

                            // The code is drawn only when a URL exists and the status is not
                            // error, expired or loading. A "connected" status with a blank URL
                            // therefore falls through to the placeholder box.
                            if (state.qrUrl.isNotBlank() && state.qrStatus != "error" && state.qrStatus != "expired" && state.qrStatus != "loading") {
                                QrCodeImage(content = state.qrUrl, size = 144.dp)
                            } else {
                                Box(
                                    modifier = Modifier
                                        .size(144.dp)
                                        .clip(DorrerixDimens.corner2Px)
                                        .background(DorrerixColors.glassBase),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Inside the placeholder, "loading" and "idle" show a spinner.
                                    // Every other status, including "connected" with no URL, shows
                                    // text that is the expired message only for "expired" and the
                                    // failure message otherwise.
                                    if (state.qrStatus != "loading" && state.qrStatus != "idle") {
                                        Text(
                                            text = if (state.qrStatus == "expired") "二维码已过期" else "加载失败",
                                            color = DorrerixColors.textMuted,
                                            fontSize = 13.sp,
                                        )
                                    } else {
                                        TvLoadingIndicator(Modifier, 22.dp, 2.dp, false)
                                    }
                                }
                            }

                            // A message from state replaces the default usage hint and is tinted
                            // gold so it reads as a live update rather than static help.
                            val hint = state.qrMessage ?: "微信或相机扫码输入中文搜片，支持联想直达详情"
                            Text(
                                text = hint,
                                color = if (state.qrMessage != null) DorrerixColors.goldLight else DorrerixColors.textMuted,
                                fontSize = 11.5.sp,
                                lineHeight = 15.5.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(horizontal = 4.dp),
                            )

                            // Asks the caller to regenerate the QR session. The resulting status
                            // changes flow back through state.qrStatus.
                            Surface(
                                onClick = onRefreshQr,
                                modifier = Modifier
                                    .fillMaxWidth(0.76f)
                                    .heightIn(min = 36.dp)
                                    .flowingGlazeBorder(DorrerixDimens.corner2Px),
                                shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.corner2Px),
                                scale = ClickableSurfaceDefaults.scale(focusedScale = 1f, pressedScale = 0.97f),
                                colors = ClickableSurfaceDefaults.colors(
                                    containerColor = DorrerixColors.glassBase,
                                    contentColor = DorrerixColors.textPrimary,
                                    focusedContainerColor = DorrerixColors.glassBaseFocused,
                                    focusedContentColor = DorrerixColors.goldLight,
                                    pressedContainerColor = DorrerixColors.glassBaseDeep,
                                    pressedContentColor = DorrerixColors.goldPrimary,
                                ),
                                border = ClickableSurfaceDefaults.border(
                                    border = Border(BorderStroke(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush), shape = DorrerixDimens.corner2Px),
                                    focusedBorder = Border(BorderStroke(DorrerixDimens.hairlineFocusedWidth, LiquidGlassBrushes.hairlineGoldRimBrush), shape = DorrerixDimens.corner2Px),
                                ),
                                glow = ClickableSurfaceDefaults.glow(
                                    focusedGlow = Glow(elevationColor = DorrerixColors.goldGlow, elevation = 10.dp),
                                ),
                            ) { SearchButtonLabel("刷新二维码") }
                        }
                    }
                }
            }

            // Right results column, which takes all width left over after the fixed 344dp panel
            // and the 28dp gap.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The site count appears only for a non-blank query that is not loading and
                    // has a positive total. For example, a total of 12 gives "站内搜索 (12)". During a
                    // reload the count is dropped instead of showing the old total.
                    val siteTabLabel = if (state.query.isNotBlank() && !state.loading && state.total > 0) {
                        "站内搜索 (${state.total})"
                    } else {
                        "站内搜索"
                    }
                    // Unlike the site tab, the all-resources count is shown while loading too, so
                    // it grows as sources report in.
                    val allTabLabel = if (state.query.isNotBlank() && state.allResourcesTotalItems > 0) {
                        "全部资源 (${state.allResourcesTotalItems})"
                    } else {
                        "全部资源"
                    }
                    SearchResultTabPill(
                        label = siteTabLabel,
                        selected = state.activeTab == SearchResultTab.SITE,
                        onClick = { onSelectTab(SearchResultTab.SITE) },
                    )
                    SearchResultTabPill(
                        label = allTabLabel,
                        selected = state.activeTab == SearchResultTab.ALL_RESOURCES,
                        onClick = { onSelectTab(SearchResultTab.ALL_RESOURCES) },
                    )
                    Spacer(Modifier.weight(1f))
                    // Status hint for the active tab, placed at the far end of the tab row by the
                    // weighted spacer.
                    val hint = when (state.activeTab) {
                        // Branch order matters. A blank query wins over loading, and loading wins
                        // over the match count, so the count is shown only once a search for a
                        // real query has finished.
                        SearchResultTab.SITE -> when {
                            state.query.isBlank() && state.qrMode -> "用手机扫码发送关键词或影片"
                            state.query.isBlank() -> "输入关键词开始搜索"
                            state.loading -> "正在搜索站内片库…"
                            else -> "站内匹配 ${state.total} 部"
                        }
                        SearchResultTab.ALL_RESOURCES -> when {
                            state.query.isBlank() -> "输入关键词检索全部资源站"
                            // Progress counts from the state, for example "3/10" while 3 of 10
                            // sources have answered. Before the source total is known, a separate
                            // message shows that the source list is still being fetched.
                            state.allResourcesLoading && state.sourcesTotal > 0 ->
                                "正在检索 ${state.sourcesDone}/${state.sourcesTotal} 个资源站…"
                            state.allResourcesLoading -> "正在获取资源站列表…"
                            state.allResourcesTotalItems > 0 ->
                                "共在 ${state.nonEmptySourceGroupCount} 个资源站找到 ${state.allResourcesTotalItems} 条"
                            else -> ""
                        }
                    }
                    if (hint.isNotBlank()) {
                        Text(
                            text = hint,
                            color = DorrerixColors.textMuted,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // Switches between the two result tabs. Inside each tab, a second AnimatedContent
                // is keyed on a small phase string, so the content transition runs only when the
                // phase changes and not on every new page of results.
                AnimatedContent(
                    targetState = state.activeTab,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = DorrerixTransitions.contentTransform(),
                    label = "search_result_tab",
                ) { tab ->
                    when (tab) {
                        SearchResultTab.SITE -> {
                            // "loading" applies only while nothing has arrived yet. Loading with
                            // existing results stays "content", so a reload or next-page fetch
                            // keeps the grid on screen. A blank query with no results also counts
                            // as "content".
                            val sitePhase = when {
                                state.loading && state.results.isEmpty() -> "loading"
                                state.results.isEmpty() && state.query.isNotBlank() -> "empty"
                                else -> "content"
                            }
                            AnimatedContent(
                                targetState = sitePhase,
                                modifier = Modifier.fillMaxSize(),
                                transitionSpec = DorrerixTransitions.contentTransform(),
                                label = "site_search_results",
                            ) { phase ->
                                SiteSearchResults(
                                    phase = phase,
                                    state = state,
                                    onSelectTab = onSelectTab,
                                    resultGridState = resultGridState,
                                    onOpenDetail = onOpenDetail,
                                    firstResultFocusRequester = firstResultFocusRequester,
                                )
                            }
                        }

                        SearchResultTab.ALL_RESOURCES -> {
                            // Hides groups that have finished with no items, and keeps groups that
                            // have items or are still loading. The remember keys are the group
                            // list and the overall loading flag, so the filter reruns when either
                            // changes.
                            val visibleGroups = remember(state.sourceGroups, state.allResourcesLoading) {
                                state.sourceGroups.filter { group ->
                                    !(group.items.isEmpty() && !group.loading)
                                }
                            }
                            // Phases in priority order: a blank query is "idle"; loading with no
                            // visible group yet is "loading"; loading or any item found is
                            // "content"; a finished search with zero items is "empty". For
                            // example, loading with 2 visible groups gives "content".
                            val resultsPhase = when {
                                state.query.isBlank() -> "idle"
                                state.allResourcesLoading && visibleGroups.isEmpty() -> "loading"
                                state.allResourcesLoading || state.allResourcesTotalItems != 0 -> "content"
                                else -> "empty"
                            }
                            AnimatedContent(
                                targetState = resultsPhase,
                                modifier = Modifier.fillMaxSize(),
                                transitionSpec = DorrerixTransitions.contentTransform(),
                                label = "all_resources_results",
                            ) { phase ->
                                AllResourcesSearchResults(
                                    phase = phase,
                                    visibleGroups = visibleGroups,
                                    listState = allResourcesListState,
                                    onOpenVodItem = onOpenVodItem,
                                    firstResultFocusRequester = firstResultFocusRequester,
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
 * Scrolls the active result tab back to the top, called from the nav bar. The tab is read from the
 * state passed in at call time. The scroll runs in the screen's coroutine scope because the scroll
 * calls are suspending.
 */
private fun scrollResultsToTop(
    scope: CoroutineScope,
    state: SearchUiState,
    resultGridState: LazyGridState,
    allResourcesListState: LazyListState,
) {
    scope.launch {
        when (state.activeTab) {
            SearchResultTab.SITE -> {
                // For the site grid, a short pause follows the animated scroll, then the position
                // is checked again. If the grid is not at item 0 with offset 0 by then, the scroll
                // runs a second time.
                resultGridState.animateScrollToItem(0, 0)
                delay(80)
                if (resultGridState.firstVisibleItemIndex != 0 || resultGridState.firstVisibleItemScrollOffset != 0) {
                    resultGridState.animateScrollToItem(0, 0)
                }
            }

            SearchResultTab.ALL_RESOURCES -> {
                // The all-resources list uses a single animated scroll with no second check.
                allResourcesListState.animateScrollToItem(0, 0)
            }
        }
    }
}

/**
 * Tab button for one result tab. When not focused, a selected tab gets a gold-tinted fill, gold
 * text and a gold rim. Focus and press colors are the same whether or not the tab is selected, so
 * focus looks identical on both tabs. The label is bold when selected. The specular sheen brush is
 * painted behind the padded label inside the surface.
 */
@Composable
private fun SearchResultTabPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.flowingGlazeBorder(DorrerixDimens.corner2Px),
        shape = ClickableSurfaceDefaults.shape(shape = DorrerixDimens.corner2Px),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f, pressedScale = 0.97f),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) DorrerixColors.goldPrimary.copy(alpha = 0.22f) else DorrerixColors.glassBase,
            contentColor = if (selected) DorrerixColors.goldLight else DorrerixColors.textSecondary,
            focusedContainerColor = DorrerixColors.glassBaseFocused,
            focusedContentColor = DorrerixColors.goldLight,
            pressedContainerColor = DorrerixColors.glassBaseDeep,
            pressedContentColor = DorrerixColors.goldPrimary,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(
                    DorrerixDimens.hairlineWidth,
                    if (selected) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush,
                ),
                shape = DorrerixDimens.corner2Px,
            ),
            focusedBorder = Border(
                border = BorderStroke(DorrerixDimens.hairlineFocusedWidth, LiquidGlassBrushes.hairlineGoldRimBrush),
                shape = DorrerixDimens.corner2Px,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(
            focusedGlow = Glow(elevationColor = DorrerixColors.goldGlow, elevation = 10.dp),
        ),
    ) {
        Box(
            modifier = Modifier
                .background(LiquidGlassBrushes.specularSheen)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}
