package com.dorrerix.tv.data

import mediaserver.MediaServer
import com.dorrerix.tv.app
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.startStandIn
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class DorrerixRepositoryTest {
    private lateinit var server: MediaServer
    private val repo get() = app().repository

    @Before fun start() { server = startStandIn() }
    @After fun stop() = server.close()

    private fun film(id: Long) = runBlocking { repo.getFilmDetail(id, "", "").getOrThrow() }

    @Test fun catalogueCallsReturnWhatTheCatalogueHolds() = runBlocking {
        val home = repo.getHome().getOrThrow()
        assertEquals("星河尽头", home.hero.first().title)
        assertEquals(listOf("热门电影", "热播剧集", "综艺精选", "动漫新番", "编辑推荐"), home.shelves.map { it.title })
        val action = repo.getFilms("dian-ying", "动作", "", "", "rate", 1, 2).getOrThrow()
        assertEquals(listOf("风起长安", "无声冲锋"), action.items.map { it.title })
        assertEquals(4 to 7L, action.totalPages to action.total)
        assertEquals(listOf("长街往事"), repo.searchFilms("CJ", 1).getOrThrow().items.map { it.title })
        assertEquals(listOf("alpha", "beta"), repo.matchVod(201, "", "长街往事", "2025").getOrThrow().map { it.sourceKey })
        assertEquals(45, repo.getVodDetail("alpha", "9201", "长街往事").getOrThrow().episodes.size)
    }

    @Test fun errorsAreToldApart() = runBlocking {
        assertTrue(repo.getFilmDetail(999, "", "").exceptionOrNull() is HttpException)
        server.close()
        assertTrue(repo.getHome().exceptionOrNull() is IOException)
    }

    @Test fun resolveTakesTheHistorySourceFirstWithItsEpisodeAndPosition() = runBlocking {
        val series = film(201)
        repo.saveProgress(series.film, series.vodMatches.single { it.sourceKey == "beta" }, 4, "第5集", 61_000, 2_700_000)
        val resolved = repo.resolveBestPlayableSource(film(201), emptyList(), film(201).vodMatches, emptyMap())!!
        assertEquals("beta" to 4, resolved.match.sourceKey to resolved.episodeIndex)
        assertEquals(61_000L, resolved.startPositionMs)
    }

    @Test fun resolveFallsThroughEmptyItemsAndSearchesUnmatchedSources() = runBlocking {
        val sources = repo.getVodSources().getOrThrow()
        // alpha's item of 风起长安 has no episodes, so beta's plays
        val detail = film(110)
        assertEquals("beta", repo.resolveBestPlayableSource(detail, sources, detail.vodMatches, emptyMap())!!.match.sourceKey)
        // 笑傲厨房 matches nowhere; gamma has it under its name and is searched
        val unmatched = film(104)
        val found = repo.resolveBestPlayableSource(unmatched, sources, unmatched.vodMatches, emptyMap())!!
        assertEquals("gamma" to 7104L, found.match.sourceKey to found.match.vodId)
        assertEquals(listOf("gamma"), found.allMatches.map { it.sourceKey })
        assertTrue("gamma" in found.updatedSourceResults)
        // nothing carries 深海回声
        val none = film(106)
        assertNull(repo.resolveBestPlayableSource(none, sources, none.vodMatches, emptyMap()))
    }

    @Test fun historyKeepsOneEntryPerFilmAndRemovesByServerId() = runBlocking {
        val a = film(101); val b = film(102)
        repo.saveProgress(a.film, a.vodMatches.first(), 0, "正片", 10_000, 60_000)
        repo.saveProgress(b.film, b.vodMatches.first(), 0, "正片", 20_000, 60_000)
        repo.saveProgress(a.film, a.vodMatches.first(), 0, "正片", 30_000, 60_000)
        val history = repo.getHistory()
        assertEquals(listOf("星河尽头" to 30.0, "逆风疾行" to 20.0), history.map { it.title to it.progress })
        repo.deleteHistoryItem(WatchHistoryItem(serverId = history.last().serverId))
        assertEquals(listOf("星河尽头"), repo.getHistory().map { it.title })
        assertEquals(listOf("星河尽头"), repo.getHome().getOrThrow().continueWatching.map { it.title })
    }

    @Test fun favouritesPageAndRemove() = runBlocking {
        val cards = (1..30).map { FilmCard(id = 1000L + it, title = "F$it") }
        cards.forEach { assertTrue(repo.toggleFavorite(it)) }
        val (first, total) = repo.getFavoritesPage(1, 24)
        assertEquals(24 to 30L, first.size to total)
        assertEquals(6, repo.getFavoritesPage(2, 24).first.size)
        repo.deleteFavoriteItem(first.first())
        assertEquals(29L, repo.getFavoritesPage(1, 24).second)
        assertTrue(!repo.toggleFavorite(cards[0]))
        repo.clearFavorites(emptyList())
        assertEquals(0L, repo.getFavoritesPage(1, 24).second)
    }
}
