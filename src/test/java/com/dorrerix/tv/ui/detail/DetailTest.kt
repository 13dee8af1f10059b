/*
 * Tests DetailScreen against a real DetailViewModel and the media server from startStandIn. played
 * records each play call as title|source:vodId|episode count|index. The tests cover picking a
 * source and an episode, the favourite, reuse of source searches, and a later pick cancelling work
 * an earlier one left running. rules checks pure helpers directly.
 */
package com.dorrerix.tv.ui.detail

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorrerix.tv.app
import com.dorrerix.tv.closeScreens
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.showContent
import com.dorrerix.tv.startStandIn
import com.dorrerix.tv.ui.screens.detail.DetailScreen
import com.dorrerix.tv.ui.screens.detail.DetailViewModel
import com.dorrerix.tv.ui.screens.detail.cleanVodBlurb
import com.dorrerix.tv.ui.screens.detail.mergeDetailSources
import com.dorrerix.tv.ui.screens.detail.toPosterFilmCard
import com.dorrerix.tv.ui.theme.DorrerixTvTheme
import kotlinx.coroutines.runBlocking
import mediaserver.MediaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class DetailTest {
    private lateinit var server: MediaServer
    private lateinit var vm: DetailViewModel
    private val played = mutableListOf<String>()

    @Before fun start() {
        server = startStandIn()
        vm = DetailViewModel(app().repository)
    }

    @After fun stop() {
        closeScreens()
        server.close()
    }

    private fun showScreen() = showContent {
        val state by vm.uiState.collectAsStateWithLifecycle()
        DorrerixTvTheme {
            // Only the view model's handlers and the play callback are wired; the other callbacks
            // are empty, so the test sees just what it drives.
            DetailScreen(
                state, emptyList(), null, {}, {}, {}, {}, vm::selectOverview, vm::selectSource, vm::selectVodItem,
                vm::clearSelectedVodItem, vm::toggleFavorite, {},
                { film, match, episodes, index, _ -> played += "${film.title}|${match.sourceKey}:${match.vodId}|${episodes.size}|$index" },
                {},
            )
        }
    }

    @Test fun sourceItemEpisodesAndFavourite() {
        val screen = showScreen()
        vm.load(201, "", "")
        screen.waitForText("一条老街三代人的悲欢离合。")
        screen.click("收藏")
        screen.waitUntil { vm.uiState.value.isFavorited }
        // The favourite is stored through the repository, so its first page of favourites lists
        // the film.
        assertEquals(listOf("长街往事"), runBlocking { app().repository.getFavoritesPage(1, 24) }.first.map { it.title })
        // the screen's own first focus goes to 简介; moving on before it lands would lose the move
        screen.waitUntil { "简介" in screen.focusedTexts() }
        screen.focus("阿尔法资源")
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // alpha has one 长街往事, so it opens at once, with its 45 episodes in pages of 40
        screen.waitUntil { vm.uiState.value.activeEpisodes.size == 45 }
        // The drawer splits the 45 episodes into pages, the last of which is 41-45. Picking 第3集
        // plays index 2 of the full list of 45.
        screen.click("选集 (45)")
        screen.waitForText("41-45")
        screen.click("第3集")
        assertEquals(listOf("长街往事|alpha:9201|45|2"), played)
    }

    @Test fun selectSourceCachesResultsAndPlayFromOverviewHintsWhenNothingPlays() {
        val screen = showScreen()
        // Film 106 has no source that carries it, so searching alpha comes back empty.
        vm.load(106, "", "")
        screen.waitUntil { !vm.uiState.value.loading }
        vm.selectSource("alpha")
        screen.waitUntil { !vm.uiState.value.sourceSearching }
        assertEquals(emptyList<VodDramaItem>(), vm.uiState.value.activeSourceResults)
        // Counting /vod/search requests before and after a second pick of alpha shows the first
        // result is reused instead of fetched again.
        val searches = server.requests.count { "/vod/search" in it }
        vm.selectOverview()
        vm.selectSource("alpha")
        assertEquals(searches, server.requests.count { "/vod/search" in it })
        vm.selectOverview()
        // With nothing playable, playFromOverview ends by setting quickPlayError and never calls
        // its play callback.
        vm.playFromOverview { _, _, _, _, _ -> played += "played" }
        screen.waitUntil { !vm.uiState.value.quickPlaying }
        assertNotNull(vm.uiState.value.quickPlayError)
        assertTrue(played.isEmpty())
    }

    @Test fun aNewPickStopsWhatWasStillRunningBeforeIt() {
        val screen = showScreen()
        // the item's episodes are still on their way when the overview is picked
        vm.loadFromVodItem(VodSourceInfo("alpha", "阿尔法资源"), VodDramaItem(id = 9201, name = "长街往事"))
        vm.selectOverview()
        // The overview's film arrives while vodDetail stays without a name, so the earlier item
        // load did not land after the new pick.
        screen.waitUntil { vm.uiState.value.detail?.film?.year == "2025" }
        assertNull(vm.uiState.value.vodDetail?.name)
        // a source picked while a quick play resolves leaves play free for the next press
        vm.load(201, "", "")
        screen.waitUntil { !vm.uiState.value.loading }
        // Picking beta and then the overview again overtakes this quick play, so only the second
        // play's callback runs, with the film's title.
        vm.playFromOverview { _, _, _, _, _ -> played += "first" }
        vm.selectSource("beta")
        vm.selectOverview()
        vm.playFromOverview { film, _, _, _, _ -> played += film.title }
        screen.waitUntil { played.isNotEmpty() }
        assertEquals(listOf("长街往事"), played)
    }

    @Test fun rules() {
        // Keys are trimmed, a blank key is dropped, and a match whose key is already listed is not
        // added again. A match with a new key is appended under its own name.
        assertEquals(
            listOf("a" to "a", "b" to "源B"),
            mergeDetailSources(listOf(VodSourceInfo("a "), VodSourceInfo(" ")), listOf(VodMatchResult("a"), VodMatchResult("b", "源B")))
                .map { it.key to it.name },
        )
        // Paragraph ends and br become line breaks, the tags are stripped and &amp; is unescaped.
        assertEquals("A\nB\n&", cleanVodBlurb("<p>A<br/>B</p>&amp;"))
        // A score of 0.0 counts as no rating, and vodClass is split on commas and slashes with the
        // spaces trimmed.
        assertEquals("", VodDramaItem(score = "0.0").toPosterFilmCard().rate)
        assertEquals(listOf("剧情", "动作", "悬疑"), VodDramaItem(vodClass = "剧情,动作 / 悬疑").toPosterFilmCard().genres)
    }
}
