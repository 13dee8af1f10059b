/*
 * Renders the TV profile page: a left panel shows either the signed-in member card with a logout
 * button or a login QR code with scan-status guidance, and a right area holds history, favorites
 * and server-settings tabs. ProfileScreen receives its data in ProfileUiState and keeps only UI
 * state: the selected tab, the manage flag, the pending clear confirmation, focus requesters and
 * the two grid scroll states. User actions go out through the callback parameters. Effects keep
 * that state consistent: they leave manage mode when the current tab has nothing to manage, move
 * focus to the first tab on entry and to Cancel when the clear dialog opens, and request more
 * favorites as the grid nears its end. Tab bodies come from ProfileScreenContent inside an
 * AnimatedContent, and scrollActiveGridToTop resets both grids whenever the top rows gain focus.
 */
package com.dorrerix.tv.ui.screens.profile

import androidx.compose.animation.AnimatedContent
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.GlassSecondaryButton
import com.dorrerix.tv.ui.components.GoldPrimaryButton
import com.dorrerix.tv.ui.components.NavPill
import com.dorrerix.tv.ui.components.QrCodeImage
import com.dorrerix.tv.ui.components.TopNavBar
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.DorrerixTransitions
import com.dorrerix.tv.ui.theme.liquidGlassPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    state: ProfileUiState,
    channels: List<TvChannel>,
    onSelectHome: () -> Unit,
    onSelectChannel: (TvChannel) -> Unit,
    onOpenSearch: () -> Unit,
    onRefreshQr: () -> Unit,
    onLogout: () -> Unit,
    onSaveServerUrl: (String) -> Unit,
    compact: Boolean = false,
    highlight: String? = null,
    onRetry: () -> Unit = {},
    onOpenFavorite: (FavoriteItem) -> Unit,
    onLoadMoreFavorites: () -> Unit,
    onResumeHistory: (WatchHistoryItem) -> Unit,
    onDeleteHistory: (WatchHistoryItem) -> Unit = { }, // 默认空操作
    onClearHistory: () -> Unit = { },                   // 默认空操作
    onRemoveFavorite: (FavoriteItem) -> Unit = { },     // 默认空操作
    onClearFavorites: () -> Unit = { },                 // 默认空操作
    updateStatusText: String? = null,
    checkingUpdate: Boolean = false,
    onCheckUpdate: () -> Unit = {},
) {
    // Selected tab index, matching the pills below: 0 is watch history, 1 is favorites and 2 is
    // server settings; any other value counts as not empty and not manageable.
    var activeTab by remember { mutableIntStateOf(0) }
    // 管理（删除）模式开关。
    val manageModeState = remember { mutableStateOf(false) }
    var manageMode by manageModeState
    // 清空观看历史 / 清空收藏 的二次确认弹窗状态（null=未弹窗，否则为要清空的 Tab）。
    var pendingClearTab by remember { mutableStateOf<Int?>(null) }
    // Keyed on state.serverUrl, so a new URL from state throws away the edited draft and starts a
    // fresh one from that URL; ProfileScreenContent receives the state object to edit it.
    val serverUrlDraftState = remember(state.serverUrl) { mutableStateOf(state.serverUrl) }
    // Both grid states are created here, not inside the animated tab content, so they outlive tab
    // switches and the nav bar and tab rows can scroll them.
    val historyGrid = rememberLazyGridState()
    val favoritesGrid = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    val confirmDialogFirstFocus = remember { FocusRequester() }
    // Set only after a focus request succeeds; if all retries fail it stays false.
    val initialFocusApplied = remember { mutableStateOf(false) }

    // 当前 Tab 没有可管理的内容时退出管理模式。
    LaunchedEffect(
        activeTab,
        state.history.size,
        state.favorites.size,
    ) {
        // The settings tab (2) is always treated as empty, so switching to it also clears manage
        // mode. Example: on favorites in manage mode, removing the last favorite makes
        // favorites.size 0, the effect restarts on that key and manageMode becomes false.
        val tabEmpty = when (activeTab) {
            0 -> state.history.isEmpty()
            1 -> state.favorites.isEmpty()
            2 -> true
            else -> false
        }
        // Only writes when manage mode is on, which avoids a needless state write and
        // recomposition.
        if (tabEmpty && manageMode) {
            manageMode = false
        }
    }

    // 清空确认弹窗出现后，把焦点移到「取消」按钮。
    LaunchedEffect(pendingClearTab) {
        // Runs on every change of pendingClearTab; the null case is closing the dialog and needs
        // no focus move.
        if (pendingClearTab == null) return@LaunchedEffect
        // The dialog is composed in the same pass that sets pendingClearTab, so this short wait
        // gives the Cancel button time to attach its FocusRequester. runCatching swallows the
        // exception requestFocus throws if it is still unattached.
        delay(60)
        runCatching { confirmDialogFirstFocus.requestFocus() }
    }

    // 首次进入时自动聚焦「观看历史」Tab，让遥控器在 Profile 页直接可用。
    // 先等 80ms，再逐帧重试，直到 FocusRequester 可以请求焦点为止。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once each time this screen enters composition, and the flag
        // makes it a no-op if focus was already placed.
        if (!initialFocusApplied.value) {
            delay(80)
            // At most 8 frame-aligned attempts after the 80ms wait; if every attempt throws, the
            // loop ends silently and no tab receives focus automatically.
            repeat(8) {
                withFrameNanos { }
                val ok = runCatching { firstFocus.requestFocus() }.isSuccess
                if (ok) {
                    initialFocusApplied.value = true
                    return@LaunchedEffect
                }
            }
        }
    }

    // 追剧收藏网格可见范围变化时，按需加载下一页
    LaunchedEffect(favoritesGrid, state.favorites.size, state.favHasMore, state.favLoadingMore) {
        // The flow emits once when collection starts and again whenever the last visible index
        // changes. The effect restarts whenever the list size, favHasMore or favLoadingMore
        // changes. FavoritesLoadMoreCollector requests the next page only while more pages exist,
        // none is already loading and the grid shows one of its last four items.
        snapshotFlow { favoritesGrid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect(FavoritesLoadMoreCollector<Int>(state, onLoadMoreFavorites))
    }

    // Local helper that closes over this composition's scope and grids, so the nav bar and both
    // tab rows share one call that needs no arguments.
    fun scrollContentToTop() {
        scrollActiveGridToTop(
            scope = scope,
            historyGrid = historyGrid,
            favoritesGrid = favoritesGrid,
        )
    }

    // Root Box so that the clear-confirmation overlay, drawn after the main Column, stacks on top
    // of the whole page.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground),
    ) {
        Column(Modifier.fillMaxSize()) {
            // onOpenProfile is a no-op because this is already the profile page; onScrollToTop
            // resets the content grids.
            TopNavBar(active = "profile", channels = channels, memberName = state.member?.nickname, onSelectHome = onSelectHome, onSelectChannel = onSelectChannel, onOpenSearch = onOpenSearch, onOpenProfile = {}, onScrollToTop = { scrollContentToTop() })
            // Two panes: a fixed 292dp member/login panel on the left, and the tab area on the
            // right, which takes the remaining width through weight(1f).
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 44.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 左侧：会员卡 + 二维码
                Column(
                    modifier = Modifier
                        .width(292.dp)
                        .fillMaxHeight()
                        .liquidGlassPanel(DorrerixDimens.corner2Px)
                        .padding(22.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A null member means signed out, which switches the whole left panel to the
                    // QR login flow.
                    val member = state.member
                    if (member != null) {
                        // 头像：圆形金色（首字）
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(DorrerixColors.goldPrimary),
                            contentAlignment = Alignment.Center,
                        ) {
                            // take(1) yields the first character; ifBlank covers both an empty
                            // nickname and one that starts with whitespace. For example, " Amy"
                            // gives " ", which is blank, so the fixed fallback character is shown.
                            Text(
                                text = member.nickname.take(1).ifBlank { "赞" },
                                color = DorrerixColors.goldOnSurface,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        // Falls back to the email when the nickname is blank, so the headline
                        // never renders empty.
                        Text(
                            text = member.nickname.ifBlank { member.email },
                            color = DorrerixColors.textPrimary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = member.email,
                            color = DorrerixColors.textMuted,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(10.dp))
                        // Badge colour and text both depend on isVip; vipExpiresAt is interpolated
                        // exactly as the model provides it.
                        Box(
                            modifier = Modifier
                                .clip(DorrerixDimens.corner2Px)
                                .background(if (member.isVip) DorrerixColors.goldPrimary.copy(alpha = 0.2f) else DorrerixColors.surfaceGlass)
                                .padding(horizontal = 14.dp, vertical = 5.dp),
                        ) {
                            Text(
                                text = if (member.isVip) "VIP 会员 · 有效期至 ${member.vipExpiresAt}" else "普通会员 · 云端同步已开启",
                                color = if (member.isVip) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // Weighted spacer fills the remaining panel height, pinning the logout
                        // button to the bottom of the card.
                        Spacer(Modifier.weight(1f))
                        GlassSecondaryButton(text = "退出登录", leadingIcon = Icons.Rounded.Logout, onClick = onLogout)
                    } else {
                        Text(
                            text = "微信 / 手机扫码登录",
                            color = DorrerixColors.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "登录后自动同步云端观看历史与收藏",
                            color = DorrerixColors.textMuted,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(18.dp))
                        // 二维码区：可用时显示二维码，否则显示错误文案或加载占位。
                        if (state.qrUrl.isNotBlank() && state.qrStatus != "error") {
                            QrCodeImage(content = state.qrUrl, size = 188.dp)
                        } else {
                            Box(
                                modifier = Modifier.size(188.dp).clip(DorrerixDimens.corner2Px).background(DorrerixColors.surfaceDark),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A non-null qrError takes precedence; with no error the
                                // placeholder shows a loading indicator instead.
                                val errorText = state.qrError
                                if (errorText != null) {
                                    Text(
                                        text = errorText,
                                        color = DorrerixColors.textMuted,
                                        fontSize = 12.sp,
                                        modifier = Modifier.padding(16.dp),
                                    )
                                } else {
                                    TvLoadingIndicator(Modifier, 24.dp, 2.dp, false)
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // 扫码状态驱动指引文案：已扫码 / 已过期 / 错误各自给出下一步。
                        val qrStatusText = when (state.qrStatus) {
                            "scanned" -> "✓ 已扫码，请在手机上确认登录"
                            "expired" -> "二维码已过期，请刷新"
                            "error" -> "服务未连通，请检查右侧服务器设置"
                            else -> "使用手机相机或浏览器扫码授权"
                        }
                        // Only the "scanned" status uses the success colour; every other status,
                        // errors included, uses gold.
                        Text(
                            text = qrStatusText,
                            color = if (state.qrStatus == "scanned") DorrerixColors.success else DorrerixColors.goldPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(14.dp))
                        GlassSecondaryButton(text = "刷新二维码", leadingIcon = Icons.Rounded.Refresh, onClick = onRefreshQr)
                    }
                }

                // 右侧：内容分栏
                Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // 顶部 Tab 导航；焦点进入这一行时把内容网格滚回顶部。
                    // 再给一行「管理」切换 + 「清空全部」（仅历史/收藏 Tab 且列表非空时显示）。
                    val manageableTab = (activeTab == 0 && state.history.isNotEmpty()) ||
                        (activeTab == 1 && state.favorites.isNotEmpty())
                    // hasFocus is true when any child pill holds focus, so moving between pills in
                    // this row keeps re-requesting a scroll to the top.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { if (it.hasFocus) scrollContentToTop() },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each tab pill also turns manage mode off, so a delete mode never carries
                        // over to another tab; firstFocus is attached here for the initial-focus
                        // effect.
                        NavPill(text = "观看历史 (${state.history.size})", selected = activeTab == 0, onClick = { activeTab = 0; manageMode = false }, leadingIcon = Icons.Rounded.History, modifier = Modifier.focusRequester(firstFocus))
                        NavPill(text = "追剧收藏 (${state.favorites.size})", selected = activeTab == 1, onClick = { activeTab = 1; manageMode = false }, leadingIcon = Icons.Rounded.Favorite)
                        NavPill(text = "服务器设置", selected = activeTab == 2, onClick = { activeTab = 2; manageMode = false }, leadingIcon = Icons.Rounded.Settings)
                    }
                    // 第二行：状态横幅 + 管理/清空操作胶囊。
                    if (manageableTab) {
                        Spacer(Modifier.height(10.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { if (it.hasFocus) scrollContentToTop() },
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Example: in manage mode on the favorites tab, the favorites hint
                            // wins even if statusBanner is set; outside manage mode, a non-blank
                            // banner replaces the item count.
                            Text(
                                // 管理模式提示优先，其次是状态横幅，最后显示条目数量。
                                text = when {
                                    manageMode && activeTab == 0 -> "管理模式：点击任意观看记录卡片即可删除"
                                    manageMode && activeTab == 1 -> "管理模式：点击任意收藏海报即可取消收藏"
                                    !state.statusBanner.isNullOrBlank() -> state.statusBanner
                                    activeTab == 0 -> "共 ${state.history.size} 条观看记录"
                                    else -> "共 ${state.favorites.size} 部收藏影片"
                                },
                                color = when {
                                    manageMode -> DorrerixColors.danger
                                    state.statusBanner.isNullOrBlank() -> DorrerixColors.textMuted
                                    else -> DorrerixColors.goldPrimary
                                },
                                fontSize = 13.sp,
                                fontWeight = if (manageMode) FontWeight.Medium else FontWeight.Normal,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Toggles manage mode in place; the label and icon switch between the
                            // done and manage forms.
                            NavPill(
                                text = if (manageMode) "完成" else "管理",
                                selected = manageMode,
                                onClick = { manageMode = !manageMode },
                                leadingIcon = if (manageMode) Icons.Rounded.Check else Icons.Rounded.DeleteOutline,
                            )
                            // "Clear all" is reachable only after entering manage mode. Since this
                            // row exists only for manageable tabs, pendingClearTab is set to 0 or
                            // 1 here.
                            if (manageMode) {
                                NavPill(
                                    text = "清空全部",
                                    selected = false,
                                    onClick = { pendingClearTab = activeTab },
                                    leadingIcon = Icons.Rounded.DeleteSweep,
                                )
                            }
                        }
                    } else if (!state.statusBanner.isNullOrBlank()) {
                        // When the tab cannot be managed, a banner is still shown, but on its own
                        // and without the action pills.
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = state.statusBanner,
                            color = DorrerixColors.goldPrimary,
                            fontSize = 13.sp,
                        )
                    }
                    // The tab body is keyed on activeTab, so switching tabs plays the theme's
                    // content transition between the old and new content.
                    Spacer(Modifier.height(16.dp))
                    AnimatedContent(targetState = activeTab, modifier = Modifier.fillMaxSize(), transitionSpec = DorrerixTransitions.contentTransform(), label = "profile_tab") { tab ->
                        ProfileScreenContent(
                            state, historyGrid, onDeleteHistory, onResumeHistory, manageModeState, favoritesGrid, onRemoveFavorite,
                            onOpenFavorite, updateStatusText, serverUrlDraftState, onSaveServerUrl, checkingUpdate, onCheckUpdate,
                        ).invoke(this, tab)
                    }
                }
            }
        }

        // 清空确认弹窗：玻璃面板，金色主按钮确认，玻璃次级按钮取消。
        if (pendingClearTab != null) {
            // 半透明遮罩铺满全屏。
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.68f)),
                contentAlignment = Alignment.Center,
            ) {
                // Only 0 means history; any other pending value is treated as the favorites tab.
                val clearingHistory = pendingClearTab == 0
                Column(
                    modifier = Modifier
                        .width(420.dp)
                        .liquidGlassPanel(DorrerixDimens.corner2Px, true, true)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Title and warning text both branch on the same clearingHistory flag as the
                    // confirm action below.
                    Text(
                        text = if (clearingHistory) "清空观看历史" else "清空全部收藏",
                        color = DorrerixColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (clearingHistory) {
                            "确定要清空全部观看历史记录吗？已登录账号的云端记录也会同步清除，且无法恢复。"
                        } else {
                            "确定要清空全部追剧收藏吗？已登录账号的云端收藏也会同步清除，且无法恢复。"
                        },
                        color = DorrerixColors.textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                    ) {
                        // Cancel carries confirmDialogFirstFocus, so the pendingClearTab effect
                        // puts initial focus on the non-destructive choice.
                        GlassSecondaryButton(
                            text = "取消",
                            modifier = Modifier.focusRequester(confirmDialogFirstFocus),
                            onClick = { pendingClearTab = null },
                        )
                        // Closes the dialog and leaves manage mode before invoking the clear
                        // callback, so the UI is already reset whatever the callback does.
                        GoldPrimaryButton(
                            text = "确认清空",
                            icon = Icons.Rounded.DeleteSweep,
                            onClick = {
                                pendingClearTab = null
                                manageMode = false
                                if (clearingHistory) onClearHistory() else onClearFavorites()
                            },
                        )
                    }
                }
            }
        }
    }
}

// 管理模式下卡片上显示的删除提示徽章。
@Composable
internal fun ManageDeleteBadge(modifier: Modifier = Modifier) {
    // Fixed red pill with a white trash icon and label; placement on the card comes from the
    // caller's modifier.
    Row(
        modifier = modifier
            .clip(DorrerixDimens.corner2Px)
            .background(Color(0xDD991B1B))
            .padding(horizontal = 7.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // contentDescription gives accessibility services the same word as the visible label.
        Icon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = "删除",
            tint = Color.White,
            modifier = Modifier.size(13.dp),
        )
        Text("删除", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * 把观看历史与收藏两个网格都动画滚回顶部；80ms 后仍未归位的网格再滚一次。
 */
private fun scrollActiveGridToTop(
    scope: CoroutineScope,
    historyGrid: LazyGridState,
    favoritesGrid: LazyGridState,
) {
    // Both resets run in one coroutine: animateScrollToItem suspends until its animation ends, so
    // history scrolls fully before favorites starts.
    scope.launch {
        historyGrid.animateScrollToItem(0)
        favoritesGrid.animateScrollToItem(0)
        // After a short settle time, each grid is checked again by both index and pixel offset,
        // and only a grid not exactly at item 0, offset 0, is scrolled again.
        delay(80)
        if (historyGrid.firstVisibleItemIndex != 0 || historyGrid.firstVisibleItemScrollOffset != 0) {
            historyGrid.animateScrollToItem(0)
        }
        if (favoritesGrid.firstVisibleItemIndex != 0 || favoritesGrid.firstVisibleItemScrollOffset != 0) {
            favoritesGrid.animateScrollToItem(0)
        }
    }
}
