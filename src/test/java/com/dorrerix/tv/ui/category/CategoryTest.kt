/*
 * Tests CategoryScreen wired to a real CategoryViewModel over the repository and the media server
 * from startStandIn. The tests call the view model directly or press keys through Screen. They
 * then wait on uiState's loading, items or error instead of on fixed times.
 */
package com.dorrerix.tv.ui.category

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorrerix.tv.app
import com.dorrerix.tv.closeScreens
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.showContent
import com.dorrerix.tv.startStandIn
import com.dorrerix.tv.ui.screens.category.CategoryScreen
import com.dorrerix.tv.ui.screens.category.CategoryViewModel
import com.dorrerix.tv.ui.theme.DorrerixTvTheme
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
class CategoryTest {
    private lateinit var server: MediaServer
    private lateinit var viewModel: CategoryViewModel
    /**
     * Films the screen asked to open, in the order it asked.
     */
    private val opened = mutableListOf<FilmCard>()

    @Before fun start() {
        server = startStandIn()
        viewModel = CategoryViewModel(app().repository)
    }

    @After fun stop() {
        closeScreens()
        server.close()
    }

    private fun showScreen() = showContent {
        // The screen recomposes from uiState as the view model changes it, and its callbacks are
        // the view model's own methods.
        val state by viewModel.uiState.collectAsStateWithLifecycle()
        DorrerixTvTheme {
            CategoryScreen(
                state, viewModel::selectGenre, viewModel::selectYear, viewModel::selectRegion, viewModel::selectSort,
                viewModel::resetFilters, viewModel::loadMore, { opened += it },
            )
        }
    }

    @Test fun filtersPagesOnAndOpensAFilmByDpad() {
        val screen = showScreen()
        // init starts the load after the screen is already shown, so the first items reach it
        // through the collected state.
        viewModel.init("dian-ying", "电影")
        screen.waitForText("星河尽头")
        screen.focus("科幻")
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        screen.waitUntil { !viewModel.uiState.value.loading }
        val scifi = viewModel.uiState.value.items
        // Picking 科幻 replaces the list with the five films the server gives for that genre, in
        // this order.
        assertEquals(listOf(101L, 106L, 114L, 120L, 124L), scifi.map { it.id })
        screen.focus("全部")
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // 全部 clears the genre, and the first page that comes back holds 20 items.
        screen.waitUntil { viewModel.uiState.value.items.size == 20 }
        // moving down the grid by D-pad loads the next page as its end comes into view
        screen.focus("星河尽头")
        // Six DOWN presses from the first card move far enough down the grid for the next page to
        // load. That brings the list to 24 items with no id appearing twice.
        repeat(6) { screen.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        screen.waitUntil { viewModel.uiState.value.items.size == 24 }
        assertEquals(24, viewModel.uiState.value.items.distinctBy { it.id }.size)
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1, opened.size)
        // The film opened by CENTER lies past the first 8 items, which shows focus really moved
        // down the grid.
        assertTrue(opened.single() in viewModel.uiState.value.items.drop(8))
    }

    @Test fun resetReloadsOnlyWithAFilterOrAfterAnError() {
        val screen = showScreen()
        viewModel.init("dian-ying", "电影")
        screen.waitUntil { !viewModel.uiState.value.loading }
        // With no filter set, resetFilters starts no load.
        viewModel.resetFilters()
        assertTrue(!viewModel.uiState.value.loading)
        viewModel.selectRegion("香港")
        screen.waitUntil { !viewModel.uiState.value.loading }
        assertTrue(viewModel.uiState.value.items.all { it.region == "香港" })
        // Picking 全部 stores an empty region and loads the full first page again.
        viewModel.selectRegion("全部")
        screen.waitUntil { !viewModel.uiState.value.loading }
        assertEquals("" to 20, viewModel.uiState.value.selectedRegion to viewModel.uiState.value.items.size)
        viewModel.selectYear("2024")
        // With a year picked, a reset starts a load at once.
        viewModel.resetFilters()
        assertTrue(viewModel.uiState.value.loading)
        screen.waitUntil { !viewModel.uiState.value.loading }
        // Once the server is closed, loadMore fails and sets error. A reset then reloads even
        // though no filter is set.
        server.close()
        viewModel.loadMore()
        screen.waitUntil { viewModel.uiState.value.error != null }
        viewModel.resetFilters()
        assertTrue(viewModel.uiState.value.loading)
    }
}
