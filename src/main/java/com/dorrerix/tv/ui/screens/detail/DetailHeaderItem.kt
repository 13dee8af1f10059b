/*
 * Renders the top item of a detail screen's lazy list. It shows an optional row with a back button
 * and a remark badge, then a poster beside the title, rating, metadata, blurb and credits, and
 * finally two action buttons. The texts come in as display strings the caller has already
 * resolved, and list data and loading come from DetailUiState. Apart from the key handlers it
 * builds with remember, it keeps no state of its own. The play button works out its episode index
 * and resume offset from the watch history, and the episodes button writes four mutable states
 * that the caller owns.
 */
package com.dorrerix.tv.ui.screens.detail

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
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.components.GlassSecondaryButton
import com.dorrerix.tv.ui.components.GoldPrimaryButton
import com.dorrerix.tv.ui.components.MediaCardImage
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel

import kotlinx.coroutines.CoroutineScope

/**
 * 详情页头部：海报、影片信息和播放按钮。
 */
@Composable
internal fun LazyItemScope.DetailHeaderItem(
    state: DetailUiState,
    displayRemarks: String,
    railListState: LazyListState,
    scope: CoroutineScope,
    onBackToSourceResults: () -> Unit,
    activeSourceFocusRequester: FocusRequester,
    overviewRailFocusRequester: FocusRequester,
    displayPoster: String,
    displayTitle: String,
    displayBlurb: String,
    displayDirector: String,
    displayActor: String,
    displayRate: String,
    displayYear: String,
    displayType: String,
    displayArea: String,
    isSameHistorySource: Boolean,
    history: WatchHistoryItem?,
    primaryPlayFocusRequester: FocusRequester,
    onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    playbackFilm: FilmCard,
    activeVodMatch: VodMatchResult,
    showEpisodesSection: MutableState<Boolean>,
    activeEpPage: MutableIntState,
    pendingFocusFirstEpisode: MutableState<Boolean>,
    focusFirstEpisodeTick: MutableIntState,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The top row appears only when it has content: a back button when there is more than one
        // source result, or a non-blank remark. With one result and blank remarks, neither the row
        // nor its 14dp bottom padding takes up space.
        if (state.activeSourceResults.size > 1 || displayRemarks.isNotBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (state.activeSourceResults.size > 1) {
                    // The handler is remembered with state, railListState and scope as keys, so it
                    // is rebuilt when any of them changes. The focus requesters are not keys, so a
                    // new requester instance alone does not rebuild the handler.
                    val backKeyHandler = remember(state, railListState, scope) {
                        FocusLeftRailKeyHandler(
                            state = state,
                            activeSourceFocusRequester = activeSourceFocusRequester,
                            overviewRailFocusRequester = overviewRailFocusRequester,
                            railListState = railListState,
                            scope = scope
                        )
                    }
                    // The key handler is attached with onPreviewKeyEvent, so it sees key events
                    // before the button itself. Returning true from the handler consumes the
                    // event.
                    GlassSecondaryButton(
                        text = "返回列表",
                        leadingIcon = Icons.AutoMirrored.Rounded.ArrowBack,
                        onClick = onBackToSourceResults,
                        modifier = Modifier.onPreviewKeyEvent(backKeyHandler)
                    )
                }
                // The badge always uses the focused panel style, whether or not anything has
                // focus.
                if (displayRemarks.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .liquidGlassPanel(DorrerixDimens.corner2Px, focused = true)
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text(
                            text = displayRemarks,
                            color = DorrerixColors.goldPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 8.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The poster frame has a fixed size of 204 by 288 dp. Clipping comes before background
            // so the dark fill follows the card shape, and the border is drawn with the same shape
            // on top.
            Box(
                modifier = Modifier
                    .size(width = 204.dp, height = 288.dp)
                    .clip(DorrerixDimens.mediaCardShape)
                    .background(DorrerixColors.surfaceDark)
                    .border(
                        width = DorrerixDimens.hairlineWidth,
                        brush = LiquidGlassBrushes.hairlineRimBrush,
                        shape = DorrerixDimens.mediaCardShape
                    )
            ) {
                MediaCardImage(
                    imageUrl = displayPoster,
                    title = displayTitle,
                    false,
                    true,
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.width(30.dp))
            // With weight(1f), the info column takes all the width left after the poster and the
            // 30dp spacer.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // weight(1f, fill = false) lets a long title shrink and end in an ellipsis so
                    // the rating stays visible. It does not stretch a short title, so the rating
                    // sits right after it.
                    Text(
                        text = displayTitle,
                        color = DorrerixColors.textPrimary,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (displayRate.isNotBlank()) {
                        Text(
                            text = "★ $displayRate",
                            color = DorrerixColors.goldPrimary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Only non-blank fields are joined, for example year "2021", a blank type and an
                // area "HK" give "2021  ·  HK". If all three are blank, the list is empty and the
                // result is "", so the check below skips the line.
                val meta = buildList {
                    if (displayYear.isNotBlank()) add(displayYear)
                    if (displayType.isNotBlank()) add(displayType)
                    if (displayArea.isNotBlank()) add(displayArea)
                }.joinToString("  ·  ")
                if (meta.isNotBlank()) {
                    Text(text = meta, color = DorrerixColors.textSecondary, fontSize = 14.sp)
                }
                // The spacer sits inside the condition, so a missing blurb leaves no gap. A long
                // blurb is cut to four lines.
                if (displayBlurb.isNotBlank()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = displayBlurb,
                        color = DorrerixColors.textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // This gap comes before the credits and stays even when director and actor are
                // both blank.
                Spacer(Modifier.height(14.dp))
                if (displayDirector.isNotBlank()) {
                    Text("导演：$displayDirector", color = DorrerixColors.textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (displayActor.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text("主演：$displayActor", color = DorrerixColors.textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(22.dp))
                // When the source matches, the history episode is clamped into 0..lastIndex. For
                // example, episode 12 with 10 episodes becomes 9, and a null history gives 0.
                // lastIndex is -1 on an empty list, and coerceAtLeast(0) keeps the range's upper
                // bound from falling below its lower bound.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Resume from the history entry only when it belongs to the same source
                    val episodeIndex = if (isSameHistorySource) {
                        (history?.episode ?: 0).coerceIn(0, state.activeEpisodes.lastIndex.coerceAtLeast(0))
                    } else {
                        0
                    }
                    // Progress is scaled by 1000 into milliseconds, for example 95.5 becomes
                    // 95500. toLong drops any fraction left over.
                    val progressMs = if (isSameHistorySource) {
                        ((history?.progress ?: 0.0) * 1000.0).toLong()
                    } else {
                        0L
                    }
                    // The resume label needs a matching source and progress above 5.0. At 5.0 or
                    // below, the button reads as a fresh play, though clicking still passes that
                    // small offset.
                    val primaryLabel = if (isSameHistorySource && (history?.progress ?: 0.0) > 5.0) {
                        // The label falls back to an episode number built from the clamped index,
                        // for example index 2 gives 第3集. So the number can differ from the raw
                        // history episode when that was out of range.
                        val label = history?.episodeLabel?.takeIf { it.isNotBlank() }
                            ?: "第${episodeIndex + 1}集"
                        "继续播放 · $label"
                    } else {
                        "立即播放"
                    }
                    // The play button uses its own handler type but the same remember keys as the
                    // back button's handler.
                    val playKeyHandler = remember(state, railListState, scope) {
                        PlayButtonFocusLeftRailKeyHandler(
                            state = state,
                            activeSourceFocusRequester = activeSourceFocusRequester,
                            overviewRailFocusRequester = overviewRailFocusRequester,
                            railListState = railListState,
                            scope = scope
                        )
                    }
                    // The button's loading state follows state.vodLoading. onClick does nothing
                    // while activeEpisodes is empty, so the index 0 that clamping gives for an
                    // empty list is never passed on.
                    GoldPrimaryButton(
                        text = primaryLabel,
                        icon = Icons.Rounded.PlayArrow,
                        loading = state.vodLoading,
                        onClick = {
                            if (state.activeEpisodes.isNotEmpty()) {
                                // The current episode list is passed together with the index and
                                // offset. Both are 0 when the history belongs to another source.
                                onPlayEpisode(playbackFilm, activeVodMatch, state.activeEpisodes, episodeIndex, progressMs)
                            }
                        },
                        modifier = Modifier
                            .focusRequester(primaryPlayFocusRequester)
                            .onPreviewKeyEvent(playKeyHandler)
                    )
                    // The count appears only when episodes are loaded, for example "选集 (24)";
                    // otherwise the label is plain.
                    val episodesLabel = if (state.activeEpisodes.isNotEmpty()) {
                        "选集 (${state.activeEpisodes.size})"
                    } else {
                        "选集"
                    }
                    // selected mirrors showEpisodesSection. Each click shows the section, resets
                    // to the first page and sets the pending-focus flag. It also increments the
                    // tick, so repeat clicks still produce a new value after the other three
                    // states are already set.
                    GlassSecondaryButton(
                        text = episodesLabel,
                        leadingIcon = Icons.AutoMirrored.Rounded.List,
                        selected = showEpisodesSection.value,
                        onClick = {
                            showEpisodesSection.value = true
                            activeEpPage.intValue = 0
                            pendingFocusFirstEpisode.value = true
                            focusFirstEpisodeTick.intValue++
                        }
                    )
                }
            }
        }
    }
}
