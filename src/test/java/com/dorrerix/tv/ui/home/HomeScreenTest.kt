/*
 * Tests HomeScreen fed two ways: by HomeViewModel over the media server from startStandIn, and by
 * fixed HomeUiState values through home. home leaves every callback except onOpenDetail empty. The
 * cases cover opening a card by D-pad, when the full-screen loading and error views appear, how
 * the hero carousel behaves after new data, and the rules that choose a portrait hero layout.
 */
package com.dorrerix.tv.ui.home

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorrerix.tv.app
import com.dorrerix.tv.closeScreens
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.HomeData
import com.dorrerix.tv.data.api.TvShelf
import com.dorrerix.tv.showContent
import com.dorrerix.tv.startStandIn
import com.dorrerix.tv.ui.screens.home.HomeScreen
import com.dorrerix.tv.ui.screens.home.HomeUiState
import com.dorrerix.tv.ui.screens.home.HomeViewModel
import com.dorrerix.tv.ui.screens.home.initialPortraitHeroMode
import com.dorrerix.tv.ui.screens.home.shouldUsePortraitHeroLayout
import com.dorrerix.tv.ui.theme.DorrerixTvTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeScreenTest {
    @After fun close() = closeScreens()

    private fun home(state: HomeUiState, onOpenDetail: (FilmCard) -> Unit = {}) = showContent {
        DorrerixTvTheme { HomeScreen(state, null, {}, {}, {}, {}, onOpenDetail, {}, {}) }
    }

    @Test fun showsTheCatalogueAndOpensACardByDpad() {
        startStandIn().use {
            val opened = mutableListOf<FilmCard>()
            val viewModel = HomeViewModel(app().repository)
            val screen = showContent {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                DorrerixTvTheme { HomeScreen(state, null, {}, {}, {}, {}, { opened += it }, {}, {}) }
            }
            screen.waitForText("热门电影")
            assertTrue("星河尽头" in screen.texts())
            assertTrue("逆风疾行" in screen.texts())
            // focus moves onto the card the way D-pad navigation would, so CENTER is handled by
            // the card itself and opens film 102.
            screen.focus("逆风疾行")
            screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
            assertEquals(listOf(102L), opened.map { it.id })
        }
    }

    @Test fun fullScreenModesOnlyWithoutContent() {
        // A state that is still loading shows no connection error text. A finished load with an
        // error and no data shows it.
        assertTrue("无法连接到赞片 CMS 服务端" !in home(HomeUiState(loading = true)).texts())
        assertTrue("无法连接到赞片 CMS 服务端" in home(HomeUiState(loading = false, error = "timeout")).texts())
        // An error that arrives with a shelf already loaded keeps the shelf on screen and shows no
        // full-screen error.
        val shelf = TvShelf(id = "s", title = "留下的货架", items = listOf(FilmCard(id = 1, title = "A")))
        val kept = home(HomeUiState(loading = false, error = "timeout", data = HomeData(shelves = listOf(shelf)))).texts()
        assertTrue("留下的货架" in kept)
        assertTrue("无法连接到赞片 CMS 服务端" !in kept)
    }

    @Test fun theHeroCarouselTurnsOnAfterARefreshWithAsManyHeroes() {
        val heroes = { a: String, b: String -> HomeUiState(loading = false, data = HomeData(hero = listOf(FilmCard(id = 1, title = a), FilmCard(id = 2, title = b)))) }
        // state is Compose state read inside the content, so assigning new heroes recomposes the
        // same screen instead of showing a new one.
        var state by mutableStateOf(heroes("旧一", "旧二"))
        val screen = showContent { DorrerixTvTheme { HomeScreen(state, null, {}, {}, {}, {}, {}, {}, {}) } }
        screen.waitForText("旧一")
        state = heroes("新一", "新二")
        screen.waitForText("新一")
        // The wait for the second new hero gets 15 s, because that hero appears only after the
        // carousel turns from the first.
        screen.waitForText("新二", timeoutMs = 15_000)
    }

    @Test fun heroLayoutRules() {
        // The mode is true when the first image is blank, or when it equals the portrait image
        // once trimmed. It is false for a different image and false when neither image is given.
        assertTrue(initialPortraitHeroMode(" ", "p.png"))
        assertTrue(initialPortraitHeroMode(" p.png", "p.png"))
        assertFalse(initialPortraitHeroMode("b.png", "p.png"))
        assertFalse(initialPortraitHeroMode("", ""))
        // A width under the height chooses the portrait layout; a wider width does not, and
        // neither does a width of 0.
        assertTrue(shouldUsePortraitHeroLayout(120, 180))
        assertFalse(shouldUsePortraitHeroLayout(320, 180))
        assertFalse(shouldUsePortraitHeroLayout(0, 180))
    }
}
