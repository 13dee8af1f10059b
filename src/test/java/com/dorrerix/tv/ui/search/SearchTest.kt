package com.dorrerix.tv.ui.search

import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorrerix.tv.app
import com.dorrerix.tv.closeScreens
import com.dorrerix.tv.showContent
import com.dorrerix.tv.startStandIn
import com.dorrerix.tv.ui.screens.search.RemoteOpenFilmEvent
import com.dorrerix.tv.ui.screens.search.SearchResultTab
import com.dorrerix.tv.ui.screens.search.SearchScreen
import com.dorrerix.tv.ui.screens.search.SearchViewModel
import com.dorrerix.tv.ui.theme.DorrerixTvTheme
import java.net.URL
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SearchTest {
    @After fun close() = closeScreens()

    @Test fun keyGridFindsFilmsAndThePhoneReachesTheTv() {
        startStandIn().use { server ->
            val vm = SearchViewModel(app().repository)
            var opened: Pair<String, String>? = null
            val screen = showContent {
                val state by vm.uiState.collectAsStateWithLifecycle()
                DorrerixTvTheme {
                    SearchScreen(
                        state, emptyList(), null, {}, {}, {}, vm::updateQuery, vm::selectTab, vm::setQrMode, vm::refreshQr,
                        vm::loadMore, {}, { source, item -> opened = source.key to item.name },
                    )
                }
            }
            vm.setSearchVisible(true)
            screen.click("X")
            screen.click("H")
            screen.waitUntil { vm.uiState.value.results.isNotEmpty() }
            assertEquals(listOf("星河尽头"), vm.uiState.value.results.map { it.title })
            screen.waitForText("星河尽头")

            vm.setQrMode(true)
            screen.waitUntil { vm.uiState.value.qrStatus == "pending" }
            val code = vm.uiState.value.qrUrl.substringAfter("code=")
            fun phone(path: String) = URL("${server.baseUrl()}/phone/$path").readText()
            phone("search/send?code=$code&q=" + URLEncoder.encode("长街", "UTF-8"))
            screen.waitUntil { vm.uiState.value.results.map { it.title } == listOf("长街往事") }
            assertEquals("长街", vm.uiState.value.query)
            // the all-resources tab shows a row per source with results, and an item opens
            screen.click("全部资源")
            screen.waitUntil { "共在 2 个资源站找到 2 条" in screen.texts() && screen.texts().count { it == "长街往事" } == 2 }
            assertTrue(screen.texts().containsAll(listOf("阿尔法资源", "贝塔资源", "清空", "删除", "刷新二维码")))
            screen.click("长街往事")
            assertEquals("alpha" to "长街往事", opened)
            phone("search/open?code=$code&filmId=101")
            screen.waitUntil { vm.uiState.value.pendingOpenFilm != null }
            val open = vm.uiState.value.pendingOpenFilm!!
            assertEquals(RemoteOpenFilmEvent(open.cmdSeq, 101, "3500101", "星河尽头"), open)
            // consuming an older event keeps the newer one; its own cmdSeq clears it
            vm.consumePendingOpenFilm(open.cmdSeq - 1)
            assertEquals(open, vm.uiState.value.pendingOpenFilm)
            vm.consumePendingOpenFilm(open.cmdSeq)
            assertEquals(null, vm.uiState.value.pendingOpenFilm)
            vm.setSearchVisible(false)
        }
    }

    @Test fun allResourcesGroupsPerSourceAndABlankQueryResetsBothTabs() {
        startStandIn().use {
            val vm = SearchViewModel(app().repository)
            val screen = showContent { }
            vm.selectTab(SearchResultTab.ALL_RESOURCES)
            vm.updateQuery("长街")
            screen.waitUntil { vm.uiState.value.sourcesTotal == 3 && !vm.uiState.value.allResourcesLoading }
            assertEquals(listOf(1, 1, 0), vm.uiState.value.sourceGroups.map { it.items.size })
            vm.updateQuery(" ")
            val state = vm.uiState.value
            assertTrue(state.results.isEmpty() && state.sourceGroups.isEmpty() && state.sourcesTotal == 0 && state.query == "")
        }
    }
}
