/*
 * Draws the body of one profile tab, picked by an integer index: the watch-history grid, the
 * favorites grid, or a settings panel for the server address and update checks. One
 * ProfileScreenContent instance carries the UI state, the grid scroll states, the mutable text and
 * mode holders and the callbacks, and invoke hands each tab the pieces it uses. The grids take the
 * shared state and pass delete and open actions on to the callbacks. The settings panel writes
 * typed text into urlInput and gives it to onSaveServerUrl. The caller owns all of this state, so
 * grid scroll positions and typed text survive a redraw of the tab.
 */
package com.dorrerix.tv.ui.screens.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.GlassSecondaryButton
import com.dorrerix.tv.ui.components.GoldPrimaryButton
import com.dorrerix.tv.ui.components.ProvideEdgePaddingBringIntoView
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel

/**
 * Keeps no state of its own; every value is passed in, and the two MutableState fields are read
 * and written in place, so the caller sees changes made here. Both grids get the same manageMode
 * holder, so manage mode turned on in one tab is still on when the other tab is shown.
 * updateStatusText and checkingUpdate are plain values, so they change only when the caller builds
 * the content again with new values.
 */
internal class ProfileScreenContent(
    private val state: ProfileUiState,
    private val historyGridState: LazyGridState,
    private val onDeleteHistory: (WatchHistoryItem) -> Unit,
    private val onResumeHistory: (WatchHistoryItem) -> Unit,
    private val manageMode: MutableState<Boolean>,
    private val favGridState: LazyGridState,
    private val onDeleteFavorite: (FavoriteItem) -> Unit,
    private val onOpenFavorite: (FavoriteItem) -> Unit,
    private val updateStatusText: String?,
    private val urlInput: MutableState<String>,
    private val onSaveServerUrl: (String) -> Unit,
    private val checkingUpdate: Boolean,
    private val onCheckUpdate: () -> Unit,
) {
    /**
     * Tab 0 shows history, tab 1 shows favorites and tab 2 shows settings; any other value draws
     * nothing, because the when has no else branch.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, tab: Int) {
        when (tab) {
            0 -> {
                // An empty list shows a muted message centred in the full space instead of an
                // empty grid, so the history grid is only composed when there is at least one
                // item.
                if (state.history.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("暂无观看历史", color = DorrerixColors.textMuted)
                    }
                } else {
                    // The history grid is wrapped with 26dp horizontal and 34dp vertical values,
                    // the same pair the favorites tab passes, so both grids get identical edge
                    // padding.
                    ProvideEdgePaddingBringIntoView(
                        horizontal = 26.dp,
                        vertical = 34.dp,
                    ) {
                        // historyGridState comes from the caller, so the history scroll position
                        // is kept when the user switches to another tab and back.
                        HistoryGridContent(
                            state = state,
                            historyGridState = historyGridState,
                            manageMode = manageMode,
                            onDeleteHistory = onDeleteHistory,
                            onResumeHistory = onResumeHistory,
                        ).invoke()
                    }
                }
            }
            1 -> {
                // Applies the same empty check as history, this time to state.favorites, and shows
                // a longer hint message when the list is empty.
                if (state.favorites.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("暂无收藏影片，在详情页点击“收藏”即可加入", color = DorrerixColors.textMuted)
                    }
                } else {
                    ProvideEdgePaddingBringIntoView(
                        horizontal = 26.dp,
                        vertical = 34.dp,
                    ) {
                        FavoritesGridContent(
                            favGridState = favGridState,
                            uiState = state,
                            manageMode = manageMode,
                            onDeleteFavorite = onDeleteFavorite,
                            onOpenFavorite = onOpenFavorite,
                        )
                    }
                }
            }
            2 -> {
                // The remembered scroll lives only while tab 2 stays composed; leaving the tab
                // drops it, so the panel starts at the top each time it is shown again.
                val scroll = rememberScrollState()
                // Builds the settings panel as one scrolling glass card with 12dp between
                // sections, holding the address field, its buttons, a divider and the version row.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(scroll)
                        .liquidGlassPanel(corner = DorrerixDimens.corner2Px)
                        .padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "服务端地址",
                        color = DorrerixColors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "请输入服务器地址或局域网地址",
                        color = DorrerixColors.textMuted,
                        fontSize = 13.sp,
                    )

                    // Server address input
                    val urlInputBrush = SolidColor(DorrerixColors.goldPrimary)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .liquidGlassPanel(corner = DorrerixDimens.corner2Px, elevated = true)
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The field reads and writes urlInput directly, so each keystroke updates
                        // the caller's holder and the save button later reads the latest text;
                        // singleLine keeps the entry on one line.
                        BasicTextField(
                            value = urlInput.value,
                            onValueChange = { urlInput.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(
                                color = DorrerixColors.textPrimary,
                                fontSize = 16.sp,
                            ),
                            singleLine = true,
                            cursorBrush = urlInputBrush,
                        )
                    }

                    // Save the entered address, or fill in a preset and save it
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Sends the text exactly as typed, without trimming, so an empty or
                        // partial address reaches onSaveServerUrl unchanged.
                        GoldPrimaryButton(
                            text = "保存并重新连接",
                            icon = Icons.Rounded.Check,
                            onClick = { onSaveServerUrl(urlInput.value) },
                        )
                        // Each preset button first overwrites urlInput and then saves
                        // urlInput.value, so the field shows the same string the callback
                        // receives; doing the two steps the other way round would save the old
                        // text.
                        GlassSecondaryButton(
                            text = "默认地址 (default-server.example)",
                            onClick = {
                                urlInput.value = "https://default-server.example"
                                onSaveServerUrl(urlInput.value)
                            },
                        )
                        // Works like the preset above with a different address, and also saves at
                        // once with no further confirmation.
                        GlassSecondaryButton(
                            text = "本机调试 (10.0.2.2:2026)",
                            onClick = {
                                urlInput.value = "http://10.0.2.2:2026"
                                onSaveServerUrl(urlInput.value)
                            },
                        )
                    }

                    // A 1dp hairline with 4dp above and below separates the server settings from
                    // the version section.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .height(1.dp)
                            .background(DorrerixColors.hairlineRim),
                    )

                    // App version info
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // weight(1f) gives the version text the leftover width so the update
                        // button sits at the right end, and a long version line is cut with an
                        // ellipsis instead of pushing the button aside.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                "软件版本",
                                color = DorrerixColors.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "当前版本 v1.0.5 (Build 6)",
                                color = DorrerixColors.textMuted,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The label switches to a busy text while checkingUpdate is true, and
                        // clicks are ignored in that state, so pressing again during a check does
                        // not start a second one.
                        GlassSecondaryButton(
                            text = if (checkingUpdate) "检查中…" else "检查更新",
                            leadingIcon = Icons.Rounded.SystemUpdate,
                            onClick = {
                                if (!checkingUpdate)
                                    onCheckUpdate()
                            },
                        )
                    }
                    // The value is copied into a local so the null check below narrows it to a
                    // non-null String for Text.
                    val statusText = updateStatusText
                    // A null, empty or whitespace-only status hides the line; any other text is
                    // shown in gold, up to two lines, ending in an ellipsis if longer.
                    if (!statusText.isNullOrBlank()) {
                        Text(
                            statusText,
                            modifier = Modifier.fillMaxWidth(),
                            color = DorrerixColors.goldPrimary,
                            fontSize = 12.5.sp,
                            lineHeight = 18.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
