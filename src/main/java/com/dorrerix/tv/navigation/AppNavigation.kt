/*
 * Builds the TV app's Compose navigation graph: one host composable creates shared view models
 * once, routes between home, category, detail, player, search and profile, and layers an exit
 * prompt, an update dialog and a splash over the pages. Launch helpers resolve a film or history
 * entry to episodes through the repository, store a PlaybackRequest in shared state and then
 * navigate to the player route, falling back to the detail route when nothing playable is found.
 * Back-to-exit is a pure three-press state machine whose timeouts are reset by an effect in the
 * host. Update checks go through checkForAppUpdate, which returns early while another check is
 * still in flight.
 */
package com.dorrerix.tv.navigation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dorrerix.tv.BuildConfig
import com.dorrerix.tv.DorrerixTvApp
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.repository.DorrerixRepository
import com.dorrerix.tv.ui.components.SplashOverlay
import com.dorrerix.tv.ui.components.UpdateDialog
import com.dorrerix.tv.ui.screens.category.CategoryScreen
import com.dorrerix.tv.ui.screens.category.CategoryViewModel
import com.dorrerix.tv.ui.screens.detail.DetailScreen
import com.dorrerix.tv.ui.screens.detail.DetailViewModel
import com.dorrerix.tv.ui.screens.home.HomeScreen
import com.dorrerix.tv.ui.screens.home.HomeViewModel
import com.dorrerix.tv.ui.screens.player.PlaybackRequest
import com.dorrerix.tv.ui.screens.profile.ProfileScreen
import com.dorrerix.tv.ui.screens.profile.ProfileViewModel
import com.dorrerix.tv.ui.screens.search.SearchScreen
import com.dorrerix.tv.ui.screens.search.SearchViewModel
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixTransitions
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.liquidGlassSurface
import com.dorrerix.tv.update.AppUpdater
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/**
 * Time allowed between the first and second back press before the count falls back to a fresh
 * first press.
 */
const val EXIT_DOUBLE_PRESS_WINDOW_MS = 2_000L
/**
 * Time allowed, once the prompt is showing, for the final press that exits.
 */
const val EXIT_CONFIRM_WINDOW_MS = 2_500L

/**
 * Pure step function for back-to-exit. For example, a press at 10_000 from count 0 gives ARMED
 * (count 1); a press at 11_500 (elapsed 1_500 ≤ 2_000) gives SHOW_PROMPT (count 2); a press at
 * 13_000 (elapsed 1_500 ≤ 2_500) gives EXIT and resets to count 0. A late press, such as 16_000
 * after count 2, drops to the else branch and re-arms at count 1.
 */
fun nextExitBackStep(
    state: ExitBackState,
    nowMs: Long,
    doublePressWindowMs: Long = EXIT_DOUBLE_PRESS_WINDOW_MS,
    confirmExitWindowMs: Long = EXIT_CONFIRM_WINDOW_MS
): Pair<ExitBackState, ExitBackAction> {
    // A negative elapsed value, from a clock that went backwards, matches neither range and so
    // re-arms.
    val elapsed = nowMs - state.lastPressAtMs
    return when {
        state.count == 2 && elapsed in 0..confirmExitWindowMs ->
            ExitBackState(count = 0, lastPressAtMs = nowMs) to ExitBackAction.EXIT
        state.count == 1 && elapsed in 0..doublePressWindowMs ->
            ExitBackState(count = 2, lastPressAtMs = nowMs) to ExitBackAction.SHOW_PROMPT
        else ->
            ExitBackState(count = 1, lastPressAtMs = nowMs) to ExitBackAction.ARMED
    }
}

/**
 * Walks the ContextWrapper chain until it reaches an Activity; tailrec keeps the walk iterative,
 * and the result is null when the chain ends without one.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Owns all cross-screen state and passes the MutableState holders into route content that reads or
 * writes them.
 */
@Composable
fun DorrerixTvNavHost(app: DorrerixTvApp) {
    val nav = rememberNavController()
    val repo = app.repository
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The view models are remembered in this composition rather than scoped per destination, so
    // one instance is shared by every route; the navigate helpers load them before navigating.
    val homeViewModel = remember { HomeViewModel(repo) }
    val categoryViewModel = remember { CategoryViewModel(repo) }
    val detailViewModel = remember { DetailViewModel(repo) }
    val searchViewModel = remember { SearchViewModel(repo) }

    val profileViewModel = remember { ProfileViewModel(repo) }

    // The State object is kept as well as the delegate so route content can be handed the live
    // holder.
    val homeUiState = homeViewModel.uiState.collectAsStateWithLifecycle()
    val homeUi by homeUiState
    // Null until the preferences flow first emits.
    val memberState = repo.preferences.memberFlow.collectAsStateWithLifecycle(initialValue = null)

    // This is the hand-off between the home, detail and profile launchers and the player route.
    val activePlayback = remember { mutableStateOf<PlaybackRequest?>(null) }

    // Each holder is kept as a MutableState to pass to child routes, with a local delegate for
    // reading and writing here.
    val showSplashState = remember { mutableStateOf(true) }
    var showSplash by showSplashState
    val exitBackStateState = remember { mutableStateOf(ExitBackState()) }
    var exitBackState by exitBackStateState
    val showExitPromptState = remember { mutableStateOf(false) }
    var showExitPrompt by showExitPromptState
    val pendingUpdateState = remember { mutableStateOf<AppUpdateInfo?>(null) }
    var pendingUpdate by pendingUpdateState
    // Shared with the profile route, so a check started from either place blocks the other until
    // it finishes.
    val checkingUpdate = remember { mutableStateOf(false) }

    // 启动安静检测：首页首次真正可见后再请求一次版本，避免更新对话框抢在启动动画前面出现
    var startupUpdateChecked by remember { mutableStateOf(false) }
    // Written for manual checks, and also whenever a newer version is found.
    val updateStatusText = remember { mutableStateOf("") }
    // Local shorthand that binds the host's scope and state holders.
    fun checkForAppUpdate(manual: Boolean) =
        checkForAppUpdate(scope, checkingUpdate, updateStatusText, repo, pendingUpdateState, manual)

    // Keyed on showSplash, so it runs once the splash hides; the flag is set before the delay, so
    // a relaunch of this effect never starts a second startup check.
    LaunchedEffect(showSplash) {
        if (!showSplash && !startupUpdateChecked) {
            startupUpdateChecked = true
            delay(1_200)
            checkForAppUpdate(false)
        }
    }

    // Each new state value cancels the previous timer, so every press restarts its window: count 1
    // resets after 2_000 ms, and count 2 hides the prompt and resets after 2_500 ms.
    LaunchedEffect(exitBackState) {
        if (exitBackState.count == 1) {
            delay(EXIT_DOUBLE_PRESS_WINDOW_MS)
            exitBackState = ExitBackState()
        } else if (exitBackState.count == 2) {
            delay(EXIT_CONFIRM_WINDOW_MS)
            showExitPrompt = false
            exitBackState = ExitBackState()
        }
    }

    // Later children draw on top, so the stacking order is pages, exit prompt, update dialog, then
    // the splash above everything.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Every route uses the same four page transitions from the theme.
        NavHost(
            navController = nav,
            startDestination = DorrerixDestination.HOME,
            enterTransition = { DorrerixTransitions.pageEnter },
            exitTransition = { DorrerixTransitions.pageExit },
            popEnterTransition = { DorrerixTransitions.pagePopEnter },
            popExitTransition = { DorrerixTransitions.pagePopExit },
        ) {
            // Home receives the exit and splash state holders along with the playback hand-off.
            composable(DorrerixDestination.HOME) {
                HomeRouteContent(
                    context, homeViewModel, categoryViewModel, nav, detailViewModel, scope, repo, showExitPromptState,
                    exitBackStateState, showSplashState, homeUiState, memberState, activePlayback, it,
                )
            }
            // Both path segments are required, and the values arrive URL-encoded by
            // navigateToChannel.
            composable(
                route = DorrerixDestination.CATEGORY,
                arguments = listOf(
                    navArgument("path") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType }
                )
            ) {
                // Remembered so the same content object is reused across recompositions, then
                // invoked with the animation scope and back stack entry.
                remember { CategoryNavContent(categoryViewModel, detailViewModel, nav) }(this, it)
            }
            // The id is a required Long, while doubanId and title are optional query arguments
            // that default to empty.
            composable(
                route = DorrerixDestination.DETAIL,
                arguments = listOf(
                    navArgument("id") { type = NavType.LongType },
                    navArgument("doubanId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("title") { type = NavType.StringType; defaultValue = "" }
                )
            ) {
                remember { DetailNavContent(detailViewModel, nav, categoryViewModel, homeUiState, memberState, activePlayback) }(this, it)
            }
            // Takes no route arguments; what to play comes from activePlayback, which must be set
            // before navigating here.
            composable(DorrerixDestination.PLAYER) {
                remember { PlaybackOrLaunchContent(repo, app, homeViewModel, nav, activePlayback) }.Content(this, it)
            }
            composable(DorrerixDestination.SEARCH) {
                remember { SearchDestinationContent(searchViewModel, detailViewModel, nav, categoryViewModel, homeUiState, memberState) }(this, it)
            }
            composable(
                DorrerixDestination.PROFILE,
                content = ProfileDestinationContent(
                    profileViewModel, nav, scope, repo, homeUiState, checkingUpdate, updateStatusText, pendingUpdateState,
                    activePlayback, categoryViewModel, homeViewModel, detailViewModel,
                ),
            )
        }

        // 退出提示
        AnimatedVisibility(
            visible = showExitPrompt,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 44.dp),
            enter = fadeIn(tween(180)) + slideInVertically(tween(180)) { it / 2 },
            exit = fadeOut(tween(220)),
        ) { ExitAppPrompt() }

        // The dialog shows while an update is pending; dismissing it clears the state, and
        // ignoring it saves that version code so later automatic checks skip it.
        pendingUpdate?.let {
            UpdateDialog(
                info = it,
                okHttpClient = app.networkClient.mediaOkHttpClient,
                onDismiss = { pendingUpdate = null },
                onIgnoreVersion = { versionCode ->
                    scope.launch { repo.preferences.setIgnoredUpdateCode(versionCode) }
                }
            )
        }

        // The splash may finish only after home stops loading; clearing showSplash then triggers
        // the startup update check above.
        SplashOverlay(
            visible = showSplash,
            ready = !homeUi.loading,
            onFinished = { showSplash = false }
        )
    }
}

/**
 * Route patterns in which braced placeholders are filled by the navigate helpers below; the
 * category route takes path segments and the detail route takes query parameters.
 */
private object DorrerixDestination {
    const val HOME = "home"
    const val CATEGORY = "category/{path}/{title}"
    const val DETAIL = "detail/{id}?doubanId={doubanId}&title={title}"
    const val PLAYER = "player"
    const val SEARCH = "search"
    const val PROFILE = "profile"
}

/**
 * Form encoding turns "a b/c" into "a+b%2Fc", so a slash in a value cannot split a route segment.
 */
private fun encodeArg(value: String): String = URLEncoder.encode(value, "UTF-8")

internal fun navigateToChannel(
    vm: CategoryViewModel,
    nav: androidx.navigation.NavHostController,
    channel: TvChannel
) {
    // The view model is initialised before navigating, so the screen opens with this channel's
    // data; launchSingleTop reuses the category entry if it is already on top instead of stacking
    // another.
    vm.init(channel.path, channel.title)
    nav.navigate("category/${encodeArg(channel.path)}/${encodeArg(channel.title)}") {
        launchSingleTop = true
    }
}

internal fun navigateToDetail(
    vm: DetailViewModel,
    nav: androidx.navigation.NavHostController,
    cardId: Long,
    doubanId: String,
    title: String
) {
    // Loads first, then navigates with the same values encoded into the detail route.
    vm.load(cardId, doubanId, title)
    nav.navigate("detail/$cardId?doubanId=${encodeArg(doubanId)}&title=${encodeArg(title)}")
}

internal fun navigateToVodDetail(
    vm: DetailViewModel,
    nav: androidx.navigation.NavHostController,
    source: VodSourceInfo,
    item: VodDramaItem
) {
    vm.loadFromVodItem(source, item)
    // VOD items carry no card id, so the route id is 0 and the content comes from the source item
    // loaded just before.
    nav.navigate("detail/0?doubanId=${encodeArg(item.doubanId)}&title=${encodeArg(item.name)}")
}

/**
 * Tries to go straight to the player for a film and falls back to its detail page when no source
 * or episodes are found.
 */
internal fun quickPlayFilm(
    scope: CoroutineScope,
    repo: DorrerixRepository,
    nav: androidx.navigation.NavHostController,
    onPlaybackUpdate: (PlaybackRequest) -> Unit,
    detailViewModel: DetailViewModel,
    film: FilmCard
) {
    scope.launch {
        // A failed lookup counts as no matches, which leads to the detail fallback.
        val matches = repo.matchVod(
            contentId = film.id,
            doubanId = film.doubanId,
            title = film.title,
            year = film.year
        ).getOrDefault(emptyList())
        // Only the first match is fetched for episodes; the full list still goes into the request
        // with index 0 active.
        val first = matches.firstOrNull()
        if (first == null) {
            navigateToDetail(detailViewModel, nav, film.id, film.doubanId, film.title)
            return@launch
        }
        // The numeric vodId is passed to the detail call as a string.
        val detail = repo.getVodDetail(first.sourceKey, first.vodId.toString(), first.vodName).getOrNull()
        if (detail != null && detail.episodes.isNotEmpty()) {
            // The request is published before navigating, so the player route finds it when it
            // composes.
            onPlaybackUpdate(
                PlaybackRequest(
                    film = film,
                    matches = matches,
                    activeSourceIndex = 0,
                    episodes = detail.episodes,
                    episodeIndex = 0
                )
            )
            nav.navigate(DorrerixDestination.PLAYER)
        } else {
            navigateToDetail(detailViewModel, nav, film.id, film.doubanId, film.title)
        }
    }
}

/**
 * Rebuilds a playback request from a history entry, or opens its detail page when the entry cannot
 * be resolved to episodes.
 */
internal fun resumeHistory(
    scope: CoroutineScope,
    repo: DorrerixRepository,
    nav: androidx.navigation.NavHostController,
    onPlaybackUpdate: (PlaybackRequest) -> Unit,
    detailViewModel: DetailViewModel,
    item: WatchHistoryItem
) {
    scope.launch {
        // Without a source key and vod id there is nothing to fetch, so the detail page opens with
        // an empty doubanId.
        if (item.sourceKey.isBlank() || item.vodId.isBlank()) {
            navigateToDetail(detailViewModel, nav, item.contentId, "", item.title)
            return@launch
        }
        val detail = repo.getVodDetail(item.sourceKey, item.vodId, item.title).getOrNull()
        if (detail == null || detail.episodes.isEmpty()) {
            navigateToDetail(detailViewModel, nav, item.contentId, "", item.title)
            return@launch
        }
        // Clamped to the episodes that exist: a saved episode 7 with 5 episodes gives 4, and a
        // negative value gives 0.
        val episodeIndex = item.episode.coerceIn(0, detail.episodes.lastIndex)
        // The history cover fills both poster fields; the source name falls back to the key, and
        // an unparsable vodId becomes 0L.
        onPlaybackUpdate(
            PlaybackRequest(
                film = FilmCard(
                    id = item.contentId,
                    title = item.title,
                    poster = item.cover,
                    posterWide = item.cover
                ),
                matches = listOf(VodMatchResult(
                    sourceKey = item.sourceKey,
                    sourceName = item.sourceName.ifBlank { item.sourceKey },
                    vodId = item.vodId.toLongOrNull() ?: 0L,
                    vodName = item.title
                )),
                activeSourceIndex = 0,
                episodes = detail.episodes,
                episodeIndex = episodeIndex,
                startPositionMs = (item.progress * 1000).toLong()
            )
        )
        // Navigates only after onPlaybackUpdate has stored the request, as in quickPlayFilm.
        nav.navigate(DorrerixDestination.PLAYER)
    }
}

/**
 * Dims the whole screen with a translucent black layer and centres a glass card telling the user
 * to press back again to exit.
 */
@Composable
private fun ExitAppPrompt() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.34f)),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .liquidGlassSurface(RoundedCornerShape(24.dp))
                .padding(horizontal = 28.dp, vertical = 22.dp)
        ) {
            Text(
                text = "再次按下返回，退出赞片",
                color = DorrerixColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Fetches the server version and either queues the update dialog or, for manual checks only,
 * reports the outcome in updateStatusText.
 */
internal fun checkForAppUpdate(
    scope: CoroutineScope,
    checkingUpdate: MutableState<Boolean>,
    updateStatusText: MutableState<String>,
    repo: DorrerixRepository,
    pendingUpdate: MutableState<AppUpdateInfo?>,
    manual: Boolean,
) {
    // Returns early while a check is in flight, so repeated triggers start no overlapping
    // requests.
    if (checkingUpdate.value) return
    checkingUpdate.value = true
    // Automatic checks write no progress text.
    if (manual) updateStatusText.value = "正在检查新版本…"
    scope.launch {
        val result = repo.getAppVersion()
        // Runs only on success; an update counts as available when the server's info is newer than
        // this build's version code, as judged by AppUpdater.
        result.onSuccess { update ->
            // BuildConfig.VERSION_CODE 为当前安装包的 versionCode
            val hasUpdate = AppUpdater.isUpdateAvailable(BuildConfig.VERSION_CODE, update)
            if (!hasUpdate) {
                if (manual) updateStatusText.value = "当前已是最新版本 v1.0.5"
            } else {
                val forceRequired = AppUpdater.isForceUpdateRequired(BuildConfig.VERSION_CODE, update)
                val ignoredCode = repo.preferences.getIgnoredUpdateCode()
                // The dialog is queued for any manual check, a forced update, or a version the
                // user has not chosen to ignore.
                if (manual || forceRequired || update.versionCode != ignoredCode) {
                    pendingUpdate.value = update
                    updateStatusText.value = "发现新版本 v" + update.versionName
                } else if (manual) {
                    updateStatusText.value = "当前已是最新版本 v1.0.5"
                }
            }
        }
        // 404 或响应无法解析时视为服务端未开启更新接口，仅手动检查时提示
        val error = result.exceptionOrNull()
        // Automatic checks stay silent on failure.
        if (error != null && manual) {
            updateStatusText.value = when {
                error is HttpException && error.code() == 404 -> "服务端暂未开启版本更新接口"
                error is SerializationException -> "服务端暂未开启版本更新接口"
                // Any other I/O failure is reported as a connection problem.
                error is IOException -> "网络连接失败，请稍后重试"
                else -> "检查更新失败，请稍后重试"
            }
        }
        // Cleared after both the success and failure paths so the next check can start.
        checkingUpdate.value = false
    }
}
