/*
 * Renders the overview row of a detail screen inside a lazy list item: a poster box on the left,
 * and on the right a title with rating, a metadata line, a synopsis, credits and two action
 * buttons. Each text comes from FilmCard fields, and blank or empty fields are skipped along with
 * their spacing. The play button's label and loading state come from DetailUiState and the
 * optional watch history. The play button takes overviewPlayFocusRequester and sends preview key
 * events to a DetailRailLeftKeyHandler built from the state, focus requesters, rail list state and
 * scope, while clicks go to the two callbacks.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.GlassSecondaryButton
import com.dorrerix.tv.ui.components.GoldPrimaryButton
import com.dorrerix.tv.ui.components.MediaCardImage
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import kotlinx.coroutines.CoroutineScope

/**
 * Declared as a LazyItemScope extension, so it can only be called inside a lazy list item block;
 * railListState and scope are used only to build the play button's key handler.
 */
@Composable
internal fun LazyItemScope.OverviewItemContent(
    currentFilm: FilmCard,
    state: DetailUiState,
    history: WatchHistoryItem?,
    overviewPlayFocusRequester: FocusRequester,
    railListState: LazyListState,
    scope: CoroutineScope,
    onQuickPlayFromOverview: () -> Unit,
    onToggleFavorite: () -> Unit,
    activeSourceFocusRequester: FocusRequester,
    overviewRailFocusRequester: FocusRequester,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 左：封面
        Box(
            modifier = Modifier
                .size(width = 204.dp, height = 288.dp)
                .clip(DorrerixDimens.mediaCardShape)
                .background(DorrerixColors.surfaceDark)
                .border(
                    BorderStroke(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush),
                    DorrerixDimens.mediaCardShape,
                ),
        ) {
            // Uses the backdrop when the poster string is blank: poster "" with backdrop "b.jpg"
            // loads "b.jpg", while any non-blank poster is used as given.
            MediaCardImage(
                if (currentFilm.poster.isBlank()) currentFilm.backdrop else currentFilm.poster,
                currentFilm.title,
                false,
                true,
                Modifier.fillMaxSize(),
            )
        }
        Spacer(Modifier.width(30.dp))
        // 右：主信息
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // weight(1f) gives the title the width left over after the rating, so a long title
                // is cut to one ellipsized line and the rating stays visible.
                Text(
                    currentFilm.title,
                    modifier = Modifier.weight(1f),
                    color = DorrerixColors.textPrimary,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The rating text appears only when rate is non-blank, shown after a star.
                if (currentFilm.rate.isNotBlank()) {
                    Text("★ ${currentFilm.rate}", color = DorrerixColors.goldPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
            // Keeps only non-blank parts, caps genres at three joined by " / ", and joins the
            // parts with a spaced middle dot; year "2020", genres [A, B, C, D], blank duration and
            // region "X" give "2020  ·  A / B / C  ·  X".
            val meta = buildList {
                if (currentFilm.year.isNotBlank()) add(currentFilm.year)
                if (currentFilm.genres.isNotEmpty()) add(currentFilm.genres.take(3).joinToString(" / "))
                if (currentFilm.duration.isNotBlank()) add(currentFilm.duration)
                if (currentFilm.region.isNotBlank()) add(currentFilm.region)
            }.joinToString("  ·  ")
            // When every field was blank the list is empty, meta is "", and no text is drawn.
            if (meta.isNotBlank()) Text(meta, color = DorrerixColors.textSecondary, fontSize = 14.sp)
            if (currentFilm.synopsis.isNotBlank()) {
                // The spacer sits inside the check, so a missing synopsis leaves no extra gap.
                Spacer(Modifier.height(14.dp))
                Text(
                    currentFilm.synopsis,
                    color = DorrerixColors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }
            Spacer(Modifier.height(14.dp))
            // Directors are capped at three and actors at five, each joined with the ideographic
            // comma on a single ellipsized line.
            if (currentFilm.directors.isNotEmpty()) {
                Text(
                    "导演：${currentFilm.directors.take(3).joinToString("、")}",
                    color = DorrerixColors.textMuted,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (currentFilm.actors.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "主演：${currentFilm.actors.take(5).joinToString("、")}",
                    color = DorrerixColors.textMuted,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(22.dp))
            // The first matching case wins: a running quick play, then history with progress above
            // 5.0, then the default label. Without an episode label, episode 2 shows as "第3集"
            // because one is added.
            val playLabel = when {
                state.quickPlaying -> "正在匹配片源…"
                history != null && history.progress > 5.0 -> {
                    val label = history.episodeLabel.ifBlank { "第${history.episode + 1}集" }
                    "继续播放 · $label"
                }
                else -> "立即播放"
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The handler is rebuilt only when state, railListState or scope change; the two
                // focus requesters are not keys, so a new requester alone reuses the old handler.
                val onPreviewKey = remember(state, railListState, scope) {
                    DetailRailLeftKeyHandler(state, activeSourceFocusRequester, overviewRailFocusRequester, railListState, scope)
                }
                // loading follows the same quickPlaying flag that picks the matching label, so the
                // spinner and the text change together.
                GoldPrimaryButton(
                    text = playLabel,
                    icon = Icons.Rounded.PlayArrow,
                    loading = state.quickPlaying,
                    onClick = onQuickPlayFromOverview,
                    modifier = Modifier
                        .focusRequester(overviewPlayFocusRequester)
                        .onPreviewKeyEvent(onPreviewKey),
                )
                // isFavorited drives the text, the filled or outlined icon and the selected look
                // together, and the toggle itself is left to onToggleFavorite.
                GlassSecondaryButton(
                    text = if (state.isFavorited) "已收藏" else "收藏",
                    leadingIcon = if (state.isFavorited) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    selected = state.isFavorited,
                    onClick = onToggleFavorite,
                )
            }
            // The error line and its spacer appear only when quickPlayError is non-null and
            // non-blank.
            state.quickPlayError?.let { err ->
                if (err.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(err, color = DorrerixColors.danger, fontSize = 13.sp)
                }
            }
        }
    }
}
