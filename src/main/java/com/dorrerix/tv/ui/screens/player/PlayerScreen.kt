/*
 * Full-screen video playback for one film: a single remembered ExoPlayer fetches streams through
 * mediaClient and draws on a SurfaceView, while many remembered state holders feed the OSD, the
 * seek HUD and the side drawers. Keys first reach PlayerKeyHandler through the root box's preview
 * handler. Player events go to PlayerEventListener, and drawer picks go to the item content
 * objects. These share the same MutableState objects, so a change made by one shows up at once in
 * the others and in the UI. Changing the episode index or the episode list restarts loading
 * through a LaunchedEffect. A 500 ms loop copies position and duration from the player into state.
 */
package com.dorrerix.tv.ui.screens.player

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.tv.material3.Text
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.liquidGlassPanel
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

/** The OSD hides after this long without a key. */
private const val OSD_QUIET_MS = 5_000L

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun formatPlayerTime(ms: Long): String {
    // Negative input is clamped to zero and the result is truncated to whole seconds; for example
    // 3 725 000 ms gives s = 3725, shown as "1:02:05", and 65 000 ms gives "1:05".
    val s = (ms.coerceAtLeast(0L) / 1000)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Full-screen playback of request.episodes[episodeIndex] on request.matches[activeSourceIndex],
 * from startPositionMs. Streams go through mediaClient; after a player error it retries once
 * through the server's stream proxy. Keys drive the OSD, seeking and the episode, source and
 * settings drawers; back closes a drawer, then leaves through onExit. Progress is saved on pause,
 * at an episode's end and on leaving.
 */
@Composable
fun PlayerScreen(
    request: PlaybackRequest,
    repository: DorrerixRepository,
    mediaClient: OkHttpClient,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // Tied to this composition and cancelled when the screen leaves; seeks, source loads and
    // drawer actions run here, unlike saves, which use saveScope.
    val scope = rememberCoroutineScope()
    // Outlives the screen, so the progress saved on leaving is not cancelled with it.
    val saveScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    // Built once per screen, so every stream request, including any through the proxy URL, goes
    // through mediaClient's OkHttp stack.
    val exoPlayer = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(mediaClient)))
            .build()
    }

    val episodes = remember { mutableStateOf(request.episodes) }
    // Clamped so an out-of-range request cannot index past the list: 10 episodes with index 12
    // give 9, and an empty list gives the range 0..0, so the index is 0.
    val currentEpisodeIdx = remember { mutableIntStateOf(request.episodeIndex.coerceIn(0, (request.episodes.size - 1).coerceAtLeast(0))) }
    val currentSourceIdx = remember { mutableIntStateOf(request.activeSourceIndex) }
    // The position the next load starts from; SourceSelectAction overwrites it with the current
    // position before it swaps the episode list, so the new source resumes where playback was.
    val resumePositionMs = remember { mutableLongStateOf(request.startPositionMs) }
    val isPlaying = remember { mutableStateOf(false) }
    val playWhenReady = remember { mutableStateOf(true) }
    val isBuffering = remember { mutableStateOf(true) }
    val resolutionLabel = remember { mutableStateOf("HD") }
    val usingProxy = remember { mutableStateOf(false) }
    // Rebuilt for each episode by the load effect below and handed to the listener, together with
    // usingProxy and errorMsg.
    val currentProxyUrl = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf("") }
    val osdVisible = remember { mutableStateOf(true) }
    val osdHasFocus = remember { mutableStateOf(false) }
    val seekBarFocused = remember { mutableStateOf(false) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val currentPosMs = remember { mutableLongStateOf(0L) }
    // Non-null only while a seek is pending; it then wins over currentPosMs on the HUD and the
    // seek bar, and commitPendingSeek sets it back to null.
    val seekPreviewMs = remember { mutableStateOf<Long?>(null) }
    val seekOriginMs = remember { mutableLongStateOf(0L) }
    val seekDirection = remember { mutableIntStateOf(0) }
    val seekIsBig = remember { mutableStateOf(false) }
    val seekHudVisible = remember { mutableStateOf(false) }
    val lastInteractionMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val seekHudHideJob = remember { mutableStateOf<Job?>(null) }
    val seekCommitJob = remember { mutableStateOf<Job?>(null) }
    // Until this wall-clock time the polling loop leaves currentPosMs alone, so the committed
    // target is not overwritten by a position the player reports before the seek lands.
    val seekGuardUntilMs = remember { mutableLongStateOf(0L) }
    val drawer = remember { mutableStateOf(PlayerDrawer.NONE) }
    val rootFocus = remember { FocusRequester() }
    val playButtonFocus = remember { FocusRequester() }
    val drawerFocus = remember { FocusRequester() }

    // Remembered once; it gets saveScope rather than scope, so saves it starts are not cancelled
    // when the screen leaves.
    val listener = remember {
        PlayerEventListener(
            isPlaying, request, exoPlayer, saveScope, episodes, currentEpisodeIdx, currentSourceIdx, repository,
            playWhenReady, isBuffering, resumePositionMs, resolutionLabel, usingProxy, currentProxyUrl, errorMsg,
            seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs,
        )
    }
    // Keyed on a player that is remembered once, so it runs once; the returned dispose object gets
    // the listener and the same state persistProgress reads.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        PersistProgressOnDispose(exoPlayer, listener, request, saveScope, episodes, currentEpisodeIdx, currentSourceIdx, repository)
    }
    // Null when the context is not an Activity; then the keep-screen-on flag is neither set nor
    // cleared.
    val window = (context as? android.app.Activity)?.window
    DisposableEffect(window) {
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearKeepScreenOnDispose(window)
    }

    // A new episode or source loads from resumePositionMs, straight from the source first.
    LaunchedEffect(currentEpisodeIdx.intValue, episodes.value) {
        // An index with no episode loads nothing and leaves the player as it was.
        val url = episodes.value.getOrNull(currentEpisodeIdx.intValue)?.url ?: return@LaunchedEffect
        usingProxy.value = false
        errorMsg.value = ""
        // Trailing slashes of the server URL are trimmed and the episode URL is form-encoded, so
        // for the server "S/" and the episode URL "a b" this gives
        // "S/api/tv/proxy/stream?url=a+b".
        currentProxyUrl.value = repository.preferences.getServerUrl().trimEnd('/') +
            "/api/tv/proxy/stream?url=" + URLEncoder.encode(url, "UTF-8")
        // The start position goes in with the media item, so playback begins at resumePositionMs
        // without a separate seek.
        exoPlayer.setMediaItem(buildMediaItem(url), resumePositionMs.longValue)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }
    LaunchedEffect(Unit) {
        runCatching { rootFocus.requestFocus() }
        while (true) {
            // Skipped while the seek guard lasts; each other pass copies the player's position
            // every 500 ms.
            if (System.currentTimeMillis() >= seekGuardUntilMs.longValue) currentPosMs.longValue = exoPlayer.currentPosition
            // Clamped because the player reports a negative value while the duration is unknown; 0
            // then disables the progress fraction and the seek clamp.
            durationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
            delay(500)
        }
    }
    // Because lastInteractionMs is a key, each key press restarts the 5 s countdown; the OSD only
    // hides while playing with no drawer open, and focus goes back to the root so keys still reach
    // the handler.
    LaunchedEffect(osdVisible.value, lastInteractionMs.longValue, drawer.value, isPlaying.value) {
        if (osdVisible.value && drawer.value == PlayerDrawer.NONE && isPlaying.value) {
            delay(OSD_QUIET_MS)
            osdVisible.value = false
            runCatching { rootFocus.requestFocus() }
        }
    }
    // Back first closes an open drawer and returns focus to the play chip; only with no drawer
    // open does it leave through onExit.
    BackHandler {
        if (drawer.value != PlayerDrawer.NONE) {
            drawer.value = PlayerDrawer.NONE
            runCatching { playButtonFocus.requestFocus() }
        } else {
            onExit()
        }
    }

    // Remembered once; as a preview handler on the root box it sees each key before the focused
    // chip or seek bar does.
    val keyHandler = remember {
        PlayerKeyHandler(
            exoPlayer, osdVisible, osdHasFocus, seekBarFocused, scope, durationMs, seekPreviewMs, seekOriginMs,
            currentPosMs, seekDirection, seekIsBig, rootFocus, seekHudVisible, lastInteractionMs, seekHudHideJob,
            seekCommitJob, seekGuardUntilMs, playButtonFocus, drawerFocus, drawer,
        )
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        // The surface is attached once, when the view is created.
        AndroidView(factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
        AnimatedVisibility(
            visible = isBuffering.value,
            modifier = Modifier.align(Alignment.Center),
            content = ComposableSingletonsPlayerScreen.loadingSpinner,
        )
        val shownPosition = seekPreviewMs.value ?: currentPosMs.longValue
        if (seekHudVisible.value) {
            // For example, a backward big-step seek at 65 000 ms of 3 725 000 ms shows "« 1:05 /
            // 1:02:05  快速".
            Text(
                text = (if (seekDirection.intValue < 0) "« " else "» ") + formatPlayerTime(shownPosition) +
                    " / " + formatPlayerTime(durationMs.longValue) + if (seekIsBig.value) "  快速" else "",
                modifier = Modifier.align(Alignment.Center).liquidGlassPanel().padding(horizontal = 22.dp, vertical = 12.dp),
                color = DorrerixColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        if (errorMsg.value.isNotBlank()) {
            Text(
                text = errorMsg.value,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp).liquidGlassPanel().padding(16.dp),
                color = DorrerixColors.danger,
                fontSize = 16.sp,
            )
        }
        if (osdVisible.value) {
            val episode = episodes.value.getOrNull(currentEpisodeIdx.intValue)
            val source = request.matches.getOrNull(currentSourceIdx.intValue)
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 48.dp, vertical = 24.dp)
                    .onFocusChanged { osdHasFocus.value = it.hasFocus },
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The episode name is left out when blank, so the title then stands alone.
                Text(
                    text = listOfNotNull(request.film.title, episode?.name?.takeIf { it.isNotBlank() }).joinToString(" · "),
                    color = DorrerixColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Progress as a fraction of the bar: 30 min into 60 min gives 0.5; with no known
                // duration the bar stays empty.
                val fraction = if (durationMs.longValue > 0) (shownPosition.toFloat() / durationMs.longValue).coerceIn(0f, 1f) else 0f
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(formatPlayerTime(shownPosition), color = DorrerixColors.textSecondary, fontSize = 14.sp)
                    // The bar is focusable on its own and grows from 4 dp to 8 dp while focused;
                    // seekBarFocused is also shared with the key handler.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(if (seekBarFocused.value) 8.dp else 4.dp)
                            .background(DorrerixColors.glassBaseFocused)
                            .onFocusChanged { seekBarFocused.value = it.isFocused }
                            .focusable(),
                    ) {
                        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(DorrerixColors.goldPrimary))
                    }
                    Text(formatPlayerTime(durationMs.longValue), color = DorrerixColors.textSecondary, fontSize = 14.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label follows the playWhenReady state, but the click reads the player's
                    // own flag, so it toggles from the player's actual state.
                    OsdChip(
                        text = if (playWhenReady.value) "暂停" else "播放",
                        selected = false,
                        onClick = {
                            if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play()
                            lastInteractionMs.longValue = System.currentTimeMillis()
                        },
                        modifier = Modifier.focusRequester(playButtonFocus),
                    )
                    DrawerChip("选集", PlayerDrawer.EPISODES, drawer, lastInteractionMs)
                    DrawerChip("线路", PlayerDrawer.SOURCES, drawer, lastInteractionMs)
                    DrawerChip("设置", PlayerDrawer.SETTINGS, drawer, lastInteractionMs)
                    // A blank source name falls back to its key; with no source at the current
                    // index only the resolution label shows.
                    Text(
                        text = listOfNotNull(source?.sourceName?.ifBlank { source.sourceKey }, resolutionLabel.value).joinToString(" · "),
                        color = DorrerixColors.textMuted,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        if (drawer.value != PlayerDrawer.NONE) {
            LazyColumn(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(300.dp)
                    .background(DorrerixColors.glassBaseDeep)
                    .padding(16.dp)
                    // Focus in the open drawer counts as the OSD's, so the D-pad moves through it.
                    .onFocusChanged { osdHasFocus.value = it.hasFocus },
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (drawer.value) {
                    PlayerDrawer.EPISODES -> {
                        // Built on each composition from the current state, then called for each
                        // row.
                        val episodeItem = EpisodeItemContent(
                            episodes.value, drawerFocus, resumePositionMs, currentEpisodeIdx, playButtonFocus, drawer,
                            seekHudHideJob, seekHudVisible, osdVisible, lastInteractionMs,
                        )
                        items(episodes.value.size) { episodeItem.invoke(this, it) }
                    }
                    PlayerDrawer.SOURCES -> {
                        val sourceItem = SourceItemContent(
                            request.matches, drawerFocus, exoPlayer, scope, repository, resumePositionMs, currentSourceIdx,
                            episodes, currentEpisodeIdx, playButtonFocus, drawer, seekHudHideJob, seekHudVisible, osdVisible,
                            lastInteractionMs,
                        )
                        // Keys pair the index with the item's string form, so two equal matches
                        // still get distinct keys.
                        items(
                            request.matches.size,
                            key = SourceItemKey({ index, item -> "$index:$item" }, request.matches),
                            contentType = SourceItemContentType(request.matches),
                        ) { sourceItem.invoke(this, it) }
                    }
                    else -> item {
                        // The settings drawer only shows state; its chip does nothing when clicked
                        // and exists so drawerFocus has a target.
                        val source = request.matches.getOrNull(currentSourceIdx.intValue)
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            OsdChip(
                                text = "线路：" + (source?.sourceName?.ifBlank { source.sourceKey } ?: "-"),
                                selected = true,
                                onClick = {},
                                modifier = Modifier.focusRequester(drawerFocus),
                            )
                            Text("播放方式：" + if (usingProxy.value) "服务器代理" else "直连", color = DorrerixColors.textSecondary)
                            Text("清晰度：" + resolutionLabel.value, color = DorrerixColors.textSecondary)
                        }
                    }
                }
            }
            // The short delay lets the drawer's rows compose before focus is asked for;
            // runCatching absorbs the failure when no row holds drawerFocus yet.
            LaunchedEffect(drawer.value) {
                delay(50)
                runCatching { drawerFocus.requestFocus() }
            }
        }
    }
}

@Composable
private fun DrawerChip(
    text: String,
    kind: PlayerDrawer,
    drawer: MutableState<PlayerDrawer>,
    lastInteractionMs: androidx.compose.runtime.MutableLongState,
) {
    // Clicking the chip of the open drawer closes it, and clicking another chip switches to that
    // drawer; either way the OSD's quiet countdown restarts.
    OsdChip(
        text = text,
        selected = drawer.value == kind,
        onClick = {
            drawer.value = if (drawer.value == kind) PlayerDrawer.NONE else kind
            lastInteractionMs.longValue = System.currentTimeMillis()
        },
    )
}
