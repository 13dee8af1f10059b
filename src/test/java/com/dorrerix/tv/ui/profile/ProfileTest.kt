package com.dorrerix.tv.ui.profile

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorrerix.tv.app
import com.dorrerix.tv.closeScreens
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.showContent
import com.dorrerix.tv.startStandIn
import com.dorrerix.tv.ui.screens.profile.ProfileScreen
import com.dorrerix.tv.ui.screens.profile.ProfileViewModel
import com.dorrerix.tv.ui.theme.DorrerixTvTheme
import java.net.URL
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ProfileTest {
    private lateinit var server: MediaServer
    private lateinit var vm: ProfileViewModel
    private val repo get() = app().repository

    @Before fun start() {
        server = startStandIn()
        vm = ProfileViewModel(repo)
    }

    @After fun stop() {
        closeScreens()
        server.close()
    }

    private fun showScreen(onResumeHistory: (WatchHistoryItem) -> Unit = {}) = showContent {
        val state by vm.uiState.collectAsStateWithLifecycle()
        DorrerixTvTheme {
            ProfileScreen(
                state, emptyList(), {}, {}, {}, vm::requestNewQr, vm::logout, { vm.saveServerUrl(it) {} },
                onOpenFavorite = {}, onLoadMoreFavorites = vm::loadMoreFavorites, onResumeHistory = onResumeHistory,
            )
        }
    }

    private fun phone(path: String) = URL("${server.baseUrl()}/phone/$path").readText()

    @Test fun qrLoginShowsTheMember() {
        val screen = showScreen()
        vm.setProfileVisible(true)
        vm.load()
        screen.waitUntil { vm.uiState.value.qrStatus == "pending" }
        val code = vm.uiState.value.qrUrl.substringAfter("code=")
        phone("login?code=$code")
        screen.waitUntil { vm.uiState.value.qrStatus == "scanned" }
        phone("login/confirm?code=$code&nickname=Ann&email=ann@example.com&vip=1")
        screen.waitUntil { vm.uiState.value.member != null }
        screen.waitForText("VIP 会员 · 有效期至 2027-12-31")
        assertTrue("Ann" in screen.texts())
        assertEquals("Ann", repo.preferences.getMember()?.nickname)
    }

    @Test fun aHistoryCardResumesItsEntry() {
        runBlocking { repo.saveProgress(FilmCard(id = 201, title = "长街往事"), VodMatchResult("alpha", vodId = 9201), 3, "第4集", 61_000, 180_000) }
        var resumed: WatchHistoryItem? = null
        val screen = showScreen { resumed = it }
        vm.load()
        screen.waitForText("第4集 · 看到 1:01")
        screen.click("长街往事")
        assertEquals(listOf("alpha", "9201", "3"), resumed!!.run { listOf(sourceKey, vodId, episode.toString()) })
    }

    @Test fun favouritesPageOnAtTheGridsEndAndDeleteDropsThatEntry() {
        runBlocking {
            (1..30).forEach { repo.toggleFavorite(FilmCard(id = 1000L + it, title = "F$it")) }
            repo.toggleFavorite(FilmCard(title = "甲", doubanId = "d"))
            repo.toggleFavorite(FilmCard(title = "乙", doubanId = "d"))
        }
        val screen = showScreen()
        vm.load()
        screen.waitUntil { vm.uiState.value.favorites.size == 24 }
        repeat(10) { screen.idle(50); Thread.sleep(30) }
        // the next page waits until the grid's end is in sight
        assertTrue(server.requests.none { "favorites?page=2" in it })
        screen.focus("追剧收藏 (24)")
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        repeat(7) { screen.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        screen.waitUntil { vm.uiState.value.favorites.size == 32 }
        assertTrue(!vm.uiState.value.favHasMore)
        vm.deleteFavoriteItem(vm.uiState.value.favorites.first { it.title == "甲" })
        // the server drops 甲 by its id, and so does the list: 乙 stays
        screen.waitUntil { vm.uiState.value.favorites.size == 31 }
        assertEquals(31L, vm.uiState.value.favTotal)
        assertEquals(listOf("乙"), vm.uiState.value.favorites.filter { it.doubanId == "d" }.map { it.title })
        assertEquals(31L, runBlocking { repo.getFavoritesPage(1, 24) }.second)
    }

    @Test fun aBannerClearsOnlyItsOwnMessageAndAHiddenScreenDoesNotPoll() {
        val screen = showScreen()
        vm.clearHistory()
        screen.waitUntil { vm.uiState.value.statusBanner == "已清空全部观看历史" }
        vm.logout()
        screen.waitUntil { vm.uiState.value.statusBanner == "已退出会员账号" }
        screen.idle(3_500)
        assertEquals("已退出会员账号", vm.uiState.value.statusBanner)
        vm.requestNewQr()
        screen.idle(500)
        assertEquals("idle", vm.uiState.value.qrStatus)
        assertTrue(server.requests.none { "login/qr" in it })
    }
}
