/*
 * Renders a TV film detail screen: a left rail of the overview entry and playback sources, and a
 * right pane that switches among the overview, one source's results and one VOD item's detail with
 * episodes. Source lists are merged and de-duplicated, and VOD items are mapped into film cards
 * with cleaned HTML blurbs before display. DetailScreen owns the list states, focus requesters and
 * episode-paging state, and passes them to DetailRailContent and DetailPaneContent so both sides
 * can scroll and move focus across each other. Focus is moved by calling requestFocus inside
 * runCatching and retrying over several frames, because the target may not be composed or attached
 * yet.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.ui.components.ProvideEdgePaddingBringIntoView
import com.dorrerix.tv.ui.components.TopNavBar
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.DorrerixTransitions
import com.dorrerix.tv.ui.theme.flowingGlazeBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Enabled sources come first in their given order, then any source found only in matches is
 * appended. Keys are trimmed, blank keys are dropped, and the first entry with a given key wins.
 * Example: enabled [" a ", "b"] with matches ["b", "c"] gives a, b, c, with b taken from the
 * enabled list. A blank name falls back to the key.
 */
internal fun mergeDetailSources(
    enabledSources: List<VodSourceInfo>,
    matches: List<VodMatchResult>,
): List<VodSourceInfo> {
    val result = mutableListOf<VodSourceInfo>()
    // seen.add returns false for a key already present, so the duplicate check and the insert
    // happen in one step.
    val seen = mutableSetOf<String>()
    enabledSources.forEach { source ->
        val key = source.key.trim()
        if (key.isNotEmpty() && seen.add(key)) {
            // copy keeps every other field of the enabled source and replaces only the trimmed key
            // and the filled-in name.
            result += source.copy(
                key = key,
                name = source.name.ifBlank { key },
            )
        }
    }
    // Matches only add keys not yet seen, and they build a VodSourceInfo from just a key and a
    // name.
    matches.forEach { match ->
        val key = match.sourceKey.trim()
        if (key.isNotEmpty() && seen.add(key)) {
            result += VodSourceInfo(
                key = key,
                name = match.sourceName.ifBlank { key },
            )
        }
    }
    return result
}

/**
 * Blank input returns "" before any regex runs. After decoding, runs of spaces, tabs and carriage
 * returns shrink to one space, and adjacent newlines merge, so paragraph gaps become single line
 * breaks. A newline, a space and another newline stay as they are, because only adjacent newlines
 * are merged.
 */
internal fun cleanVodBlurb(raw: String): String {
    if (raw.isBlank()) return ""
    // Turn <br> and </p> into newlines before all tags are stripped, or the line breaks would be
    // lost. Entities are decoded after stripping, so an escaped "&lt;b&gt;" stays as literal text.
    // Example: "A<br/>B</p>&amp;" gives "A\nB\n&" and then, after trim, "A\nB\n&".
    return raw
        .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace(Regex("[ \\t\\r]+"), " ")
        .replace(Regex("\\n{2,}"), "\n")
        .trim()
}

/**
 * rate is emptied when the trimmed score is "", "0" or "0.0": " 0.0 " gives "" and "8.1" stays
 * "8.1". episodeInfo falls back to year when remarks is blank. poster and backdrop each fall back
 * to the other image, so one non-blank image fills both.
 */
internal fun VodDramaItem.toPosterFilmCard(): FilmCard = FilmCard(
    id = id,
    doubanId = doubanId,
    title = name,
    rate = score.trim().takeIf { it.isNotEmpty() && it != "0" && it != "0.0" }.orEmpty(),
    year = year,
    region = area,
    episodeInfo = remarks.ifBlank { year },
    genres = tags.ifEmpty {
        // Used only when tags is empty. Any comma, space, slash or ideographic comma splits the
        // text, and empty pieces are dropped: "Drama/Crime, War" splits into "Drama", "Crime", ""
        // and "War", and the result is [Drama, Crime, War].
        vodClass.split(",", " ", "/", "、").map { it.trim() }.filter { it.isNotEmpty() }
    },
    poster = pic.ifBlank { picSlide },
    backdrop = picSlide.ifBlank { pic },
    synopsis = cleanVodBlurb(blurb),
)

/**
 * Derives the film, history and episode paging from state. It starts the focus effects, draws the
 * backdrop and the top nav, and cross-fades among the loading, empty and content modes. In content
 * mode the right pane is keyed by the active source and item.
 */
@Composable
fun DetailScreen(
    state: DetailUiState,
    channels: List<TvChannel>,
    navSelection: String?,
    onSelectHome: () -> Unit,
    onSelectChannel: (TvChannel) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenProfile: () -> Unit,
    onSelectOverview: () -> Unit,
    onSelectSource: (String) -> Unit,
    onSelectVodItem: (VodDramaItem) -> Unit,
    onBackToSourceResults: () -> Unit,
    onToggleFavorite: () -> Unit,
    onQuickPlayFromOverview: () -> Unit,
    onPlayEpisode: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit,
    onOpenRelated: (FilmCard) -> Unit,
) {
    val bgObsidian = DorrerixColors.bgObsidian
    val detail = state.detail
    val film = detail?.film
    val watchHistory = detail?.watchHistory
    // These list states live here rather than in the pane, so they survive right-pane swaps and
    // the top nav can scroll them.
    val leftRailListState = rememberLazyListState()
    val overviewListState = rememberLazyListState()
    val sourceDetailListState = rememberLazyListState()
    val sourceGridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // The same requester instances go to both the rail and the pane, so either side can send focus
    // to the other.
    val overviewRailFocus = remember { FocusRequester() }
    val activeSourceFocus = remember { FocusRequester() }
    val overviewPlayFocus = remember { FocusRequester() }
    val detailPlayFocus = remember { FocusRequester() }
    val episodeFirstFocus = remember { FocusRequester() }
    val initialFocusFilmId = film?.id
    val initialFocusTitle = film?.title
    // Keyed on the film id and title, so opening a different film resets the flag and the
    // initial-focus effect can run again.
    var didTakeInitialFocus by remember(initialFocusFilmId, initialFocusTitle) {
        mutableStateOf(false)
    }
    // Re-created as true whenever the active source or the selected item id changes.
    val showEpisodesColumnState = remember(state.activeSourceKey, state.selectedVodItem?.id) {
        mutableStateOf(true)
    }
    // Not keyed, so a pending first-episode request survives source changes until the effect below
    // clears it.
    val focusEpisodeColumnOnOpenState = remember { mutableStateOf(false) }
    var focusEpisodeColumnOnOpen by focusEpisodeColumnOnOpenState
    // A change to this counter re-runs the first-episode focus effect even when none of its other
    // keys changed.
    val episodeColumnFirstFocusTickState = remember { mutableIntStateOf(0) }
    val episodeColumnFirstFocusTick by episodeColumnFirstFocusTickState
    val showEpisodesColumn by showEpisodesColumnState
    // True only when there is history, a source is active, the history source key matches it, and
    // either no item is open or the history vodId equals the open item's id as a string.
    val isSameHistorySource = watchHistory != null &&
        state.activeSourceKey != null &&
        watchHistory.sourceKey == state.activeSourceKey &&
        (state.selectedVodItem == null || watchHistory.vodId == state.selectedVodItem.id.toString())
    // The column count rounds up: 85 episodes give (85 + 39) / 40 = 3 columns, and 0 episodes give
    // 0.
    val episodesPerPage = 40
    val totalEpisodeColumns = when {
        state.activeEpisodes.isEmpty() -> 0
        else -> (state.activeEpisodes.size + episodesPerPage - 1) / episodesPerPage
    }
    // Opens on the column that holds the history episode: episode 85 gives 85 / 40 = 2, clamped to
    // 0..2. With no columns the upper bound is raised to 0, so the range stays valid.
    val initialEpisodeColumn = if (isSameHistorySource) {
        ((watchHistory?.episode ?: 0) / episodesPerPage).coerceIn(0, (totalEpisodeColumns - 1).coerceAtLeast(0))
    } else {
        0
    }
    // Re-seeded from initialEpisodeColumn when the source, the item or the episode count changes.
    // A change to the history alone does not move the page.
    val episodeColumnIndexState = remember(
        state.activeSourceKey,
        state.selectedVodItem?.id,
        state.activeEpisodes.size,
    ) { mutableIntStateOf(initialEpisodeColumn) }
    val episodeColumnIndex by episodeColumnIndexState
    // Back returns to the source results only when an item is open and more than one result
    // exists. Otherwise back is left to the default handling.
    BackHandler(
        enabled = state.selectedVodItem != null && state.activeSourceResults.size > 1,
        onBack = { onBackToSourceResults() },
    )
    // Waits 80 ms, then tries once per frame for up to 8 frames. requestFocus fails until the rail
    // requester is attached, and runCatching turns that failure into a retry. The flag stops later
    // loading toggles for the same film from taking focus back.
    LaunchedEffect(state.loading, initialFocusFilmId, initialFocusTitle) {
        if (state.loading || film == null || didTakeInitialFocus) return@LaunchedEffect
        delay(80)
        repeat(8) {
            withFrameNanos { }
            if (runCatching { overviewRailFocus.requestFocus() }.isSuccess) {
                didTakeInitialFocus = true
                return@LaunchedEffect
            }
        }
    }
    // Runs whenever the item or the source changes, with no flag, so each newly opened item moves
    // focus to its play button after 90 ms and up to 8 frame retries.
    LaunchedEffect(state.selectedVodItem?.id, state.activeSourceKey) {
        if (state.selectedVodItem == null) return@LaunchedEffect
        delay(90)
        repeat(8) {
            withFrameNanos { }
            if (runCatching { detailPlayFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    // Keyed on the page, visibility, item and tick as well, so switching pages or showing the
    // episodes section while a request is pending retries the focus.
    LaunchedEffect(
        episodeColumnFirstFocusTick,
        state.activeEpisodes.size,
        state.selectedVodItem?.id,
        showEpisodesColumn,
        episodeColumnIndex,
    ) {
        // Does nothing unless a first-episode focus is pending and an item with episodes is open.
        if (!focusEpisodeColumnOnOpen || state.activeEpisodes.isEmpty() || state.selectedVodItem == null) return@LaunchedEffect
        withFrameNanos { }
        // When the item keyed "vod_episodes" is not laid out, the list scrolls to index 1 so that
        // section is composed and its requester can attach.
        if (sourceDetailListState.layoutInfo.visibleItemsInfo.none { it.key == "vod_episodes" }) {
            runCatching { sourceDetailListState.animateScrollToItem(1) }
        }
        // After up to 6 frames the pending flag is cleared whether or not focus landed, so a
        // failed attempt is not retried until the flag is set again.
        repeat(6) {
            withFrameNanos { }
            if (runCatching { episodeFirstFocus.requestFocus() }.isSuccess) {
                focusEpisodeColumnOnOpen = false
                return@LaunchedEffect
            }
        }
        focusEpisodeColumnOnOpen = false
    }
    // Images are tried in priority order: the loaded VOD detail's slide, then its pic, then the
    // film backdrop, then the film poster. A selected item without loaded detail uses the same
    // chain, and with neither only the film images are used. No film gives "".
    val heroBackdrop = when {
        state.vodDetail != null -> {
            val v = state.vodDetail
            v.picSlide.ifBlank { v.pic }.ifBlank { film?.backdrop.orEmpty() }
                .ifBlank { film?.poster.orEmpty() }
        }
        state.selectedVodItem != null -> {
            val item = state.selectedVodItem
            item.picSlide.ifBlank { item.pic }.ifBlank { film?.backdrop.orEmpty() }
                .ifBlank { film?.poster.orEmpty() }
        }
        else -> film?.backdrop?.ifBlank { film.poster } ?: ""
    }
    Box(
        modifier = Modifier.fillMaxSize().background(bgObsidian),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image and scrim are drawn only for a non-blank URL. Otherwise the plain obsidian
        // background shows.
        if (heroBackdrop.isNotBlank()) {
            AsyncImage(
                model = heroBackdrop,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The scrim runs from 86% to 80% to fully opaque, so the image shows only faintly at
            // the top and is fully covered at the bottom.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to bgObsidian.copy(alpha = 0.86f),
                        0.45f to bgObsidian.copy(alpha = 0.8f),
                        1f to bgObsidian,
                    ),
                ),
            )
        }
        Column(modifier = Modifier.fillMaxSize()) {
            // The scroll-to-top action covers the overview, source-detail and source-grid lists
            // but not the left rail.
            TopNavBar(
                active = "detail",
                channels = channels,
                selectedChannel = navSelection,
                onSelectHome = onSelectHome,
                onSelectChannel = onSelectChannel,
                onOpenSearch = onOpenSearch,
                onOpenProfile = onOpenProfile,
                onScrollToTop = {
                    scope.launch {
                        scrollListsToTop(
                            overviewListState,
                            sourceDetailListState,
                            sourceGridState,
                        )
                    }
                },
            )
            // Loading takes priority, so a missing film shows as empty only once loading ends. The
            // empty mode shows state.error when set, else a fixed fallback message.
            val detailLoadKey = when {
                state.loading -> "loading"
                film == null -> "empty"
                else -> "content"
            }
            AnimatedContent(
                targetState = detailLoadKey,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = DorrerixTransitions.contentTransform(),
                label = "detail_content",
            ) { mode ->
                when (mode) {
                    "loading" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        TvLoadingIndicator()
                    }
                    "empty" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(state.error ?: "未找到影片信息", color = DorrerixColors.textMuted)
                    }
                    "content" -> {
                        // detail is checked again inside this lambda, and a null value renders
                        // nothing for this mode.
                        val loaded = detail ?: return@AnimatedContent
                        val loadedFilm = loaded.film
                        Row(
                            modifier = Modifier.fillMaxSize()
                                .padding(start = 36.dp, top = 6.dp, end = 40.dp, bottom = 14.dp),
                        ) {
                            ProvideEdgePaddingBringIntoView(
                                horizontal = 12.dp,
                                vertical = 18.dp,
                            ) {
                                DetailRailContent(
                                    railListState = leftRailListState,
                                    state = state,
                                    scope = scope,
                                    overviewListState = overviewListState,
                                    resourceDetailListState = sourceDetailListState,
                                    onSelectOverview = onSelectOverview,
                                    onSelectSource = onSelectSource,
                                    overviewRailFocusRequester = overviewRailFocus,
                                    primaryPlayFocusRequester = detailPlayFocus,
                                    overviewPlayFocusRequester = overviewPlayFocus,
                                    activeSourceFocusRequester = activeSourceFocus,
                                ).invoke()
                            }
                            Spacer(modifier = Modifier.width(24.dp))
                            // Each distinct key triggers a pane transition, for example
                            // "overview", "source_results:k" or "vod_detail:k:42". Re-selecting
                            // the same source and item keeps the key, so nothing animates.
                            val contentSlotKey = when {
                                state.activeSourceKey == null -> "overview"
                                state.selectedVodItem == null ->
                                    "source_results:${state.activeSourceKey}"
                                else -> "vod_detail:${state.activeSourceKey}:${state.selectedVodItem.id}"
                            }
                            AnimatedContent(
                                targetState = contentSlotKey,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                transitionSpec = DorrerixTransitions.contentTransform(),
                                label = "detail_right_pane",
                            ) {
                                // Mutable state holders are passed rather than values, so the pane
                                // works on the same paging, visibility and pending-focus state
                                // that the effects above read. invoke receives the AnimatedContent
                                // scope and the target key.
                                DetailPaneContent(
                                    state = state,
                                    currentFilm = loadedFilm,
                                    resourceDetailListState = sourceDetailListState,
                                    history = watchHistory,
                                    railListState = leftRailListState,
                                    scope = scope,
                                    onQuickPlayFromOverview = onQuickPlayFromOverview,
                                    onToggleFavorite = onToggleFavorite,
                                    currentDetail = loaded,
                                    onOpenRelated = onOpenRelated,
                                    overviewPlayFocusRequester = overviewPlayFocus,
                                    activeSourceFocusRequester = activeSourceFocus,
                                    overviewRailFocusRequester = overviewRailFocus,
                                    sourceGridState = sourceGridState,
                                    onSelectVodItem = onSelectVodItem,
                                    overviewListState = overviewListState,
                                    onBackToSourceResults = onBackToSourceResults,
                                    isSameHistorySource = isSameHistorySource,
                                    onPlayEpisode = onPlayEpisode,
                                    showEpisodesSectionState = showEpisodesColumnState,
                                    activeEpPageState = episodeColumnIndexState,
                                    totalEpPages = totalEpisodeColumns,
                                    primaryPlayFocusRequester = detailPlayFocus,
                                    pendingFocusFirstEpisodeState = focusEpisodeColumnOnOpenState,
                                    focusFirstEpisodeTickState = episodeColumnFirstFocusTickState,
                                    epPageSize = episodesPerPage,
                                    firstEpisodeFocusRequester = episodeFirstFocus,
                                ).invoke(this, it)
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
    }
}

/**
 * Focuses the detail play button at once if possible. Otherwise it scrolls the list to the top so
 * the button is composed, then retries on each of the next 8 frames.
 */
private fun focusPrimaryPlayButton(
    scope: CoroutineScope,
    focusRequester: FocusRequester,
    listState: LazyListState,
) {
    if (runCatching { focusRequester.requestFocus() }.isSuccess) return
    scope.launch {
        runCatching { listState.scrollToItem(0) }
        repeat(8) {
            withFrameNanos { }
            if (runCatching { focusRequester.requestFocus() }.isSuccess) return@launch
        }
    }
}

/**
 * Same sequence as focusPrimaryPlayButton, applied to the overview's play button and list.
 */
private fun focusOverviewPrimaryButton(
    scope: CoroutineScope,
    focusRequester: FocusRequester,
    listState: LazyListState,
) {
    if (runCatching { focusRequester.requestFocus() }.isSuccess) return
    scope.launch {
        runCatching { listState.scrollToItem(0) }
        repeat(8) {
            withFrameNanos { }
            if (runCatching { focusRequester.requestFocus() }.isSuccess) return@launch
        }
    }
}

/**
 * Chooses the active source's requester at its rail position, or the overview requester at
 * position 0. A visible target is focused directly. Otherwise the rail scrolls to it and focus is
 * retried for 8 frames. Example: the active source at index 2 in sources maps to rail position 4.
 * An active key missing from sources gives -1, so focus goes to the overview entry.
 */
internal fun focusLeftRailActiveItem(
    state: DetailUiState,
    activeSourceFocusRequester: FocusRequester,
    overviewRailFocusRequester: FocusRequester,
    railListState: LazyListState,
    scope: CoroutineScope,
) {
    val raw = if (state.activeSourceKey == null) {
        -1
    } else {
        state.sources.indexOfFirst { it.key == state.activeSourceKey }
    }
    // Source items start after the first two rail entries
    val listPos = if (raw >= 0) raw + 2 else 0
    val target = if (raw >= 0) activeSourceFocusRequester else overviewRailFocusRequester
    val visible = railListState.layoutInfo.visibleItemsInfo.any { it.index == listPos }
    if (visible) {
        val ok = runCatching { target.requestFocus() }.isSuccess
        if (ok) return
    }
    scope.launch {
        runCatching { railListState.scrollToItem(index = listPos) }
        repeat(8) {
            withFrameNanos { }
            if (runCatching { target.requestFocus() }.isSuccess) return@launch
        }
    }
}

/** @return true 表示已消费 DPAD_RIGHT */
internal fun handleRailDpadRight(
    state: DetailUiState,
    scope: CoroutineScope,
    primaryPlayFocusRequester: FocusRequester,
    resourceDetailListState: LazyListState,
    overviewPlayFocusRequester: FocusRequester,
    overviewListState: LazyListState,
): Boolean = when {
    // With an item open, focus moves to that item's play button in the source-detail list.
    state.selectedVodItem != null -> {
        focusPrimaryPlayButton(scope, primaryPlayFocusRequester, resourceDetailListState)
        true
    }
    // With no active source, the overview pane is showing, so focus moves to its play button.
    state.activeSourceKey == null -> {
        focusOverviewPrimaryButton(scope, overviewPlayFocusRequester, overviewListState)
        true
    }
    // With a source active but no results, the key is consumed and focus stays on the rail. With
    // results, false leaves the event to default focus movement.
    state.activeSourceResults.isEmpty() ->
        true
    else -> false
}

/**
 * The rail entry takes the full width. An active entry gets a gold tint, a hairline rim, a sheen
 * and bold text. Focus adds no scale-up, since focusedScale is 1.0, but gives a thicker rim and a
 * glow. Labels stay on one line and end in an ellipsis.
 */
@Composable
internal fun DetailRailItem(
    label: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .flowingGlazeBorder(DorrerixDimens.corner2Px),
        shape = ClickableSurfaceDefaults.shape(DorrerixDimens.corner2Px),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (active) DorrerixColors.goldGlassSubtle else Color.Transparent,
            contentColor = if (active) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
            focusedContainerColor = DorrerixColors.glassBaseFocused,
            focusedContentColor = DorrerixColors.goldLight,
            pressedContainerColor = DorrerixColors.glassBaseDeep,
            pressedContentColor = DorrerixColors.goldPrimary,
            ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.0f, pressedScale = 0.98f),
        border = ClickableSurfaceDefaults.border(
            border = if (active) {
                Border(
                    border = BorderStroke(
                        DorrerixDimens.hairlineWidth,
                        LiquidGlassBrushes.hairlineGoldRimBrush,
                    ),
                    shape = DorrerixDimens.corner2Px,
                )
            } else {
                Border.None
            },
            focusedBorder = Border(
                border = BorderStroke(
                    DorrerixDimens.hairlineFocusedWidth,
                    LiquidGlassBrushes.hairlineGoldRimBrush,
                ),
                shape = DorrerixDimens.corner2Px,
            ),
        ),
        glow = ClickableSurfaceDefaults.glow(
            focusedGlow = Glow(
                elevationColor = DorrerixColors.goldGlow,
                elevation = 12.dp,
            ),
        ),
    ) {
        // The sheen layer is added only for the active entry, under the padding, so it fills the
        // whole surface.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (active) Modifier.background(LiquidGlassBrushes.specularSheen)
                    else Modifier
                )
                .padding(horizontal = 10.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
