/*
 * Checks the repository against the media server from startStandIn, which start opens fresh for
 * each test and stop closes. The tests cover how failures come back and how
 * resolveBestPlayableSource picks a source, an episode and a start position. Calls return a
 * Result, so the tests read it through getOrThrow or exceptionOrNull.
 */
package com.dorrerix.tv.data

import mediaserver.MediaServer
import com.dorrerix.tv.app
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

    /**
     * An unknown film id comes back as an HttpException, while any call after the server closes
     * comes back as an IOException. This lets callers tell an error answer apart from no answer at
     * all.
     */
    @Test fun errorsAreToldApart() = runBlocking {
        assertTrue(repo.getFilmDetail(999, "", "").exceptionOrNull() is HttpException)
        server.close()
        assertTrue(repo.getHome().exceptionOrNull() is IOException)
    }

    @Test fun resolveTakesTheHistorySourceFirstWithItsEpisodeAndPosition() = runBlocking {
        val series = film(201)
        // Progress saved on beta's item at episode index 4 and 61 s must win over the film's other
        // matches, even when no sources and no results are passed in.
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
        // What the search found comes back in allMatches and updatedSourceResults as well as in
        // match.
        assertEquals(listOf("gamma"), found.allMatches.map { it.sourceKey })
        assertTrue("gamma" in found.updatedSourceResults)
        // nothing carries 深海回声
        val none = film(106)
        assertNull(repo.resolveBestPlayableSource(none, sources, none.vodMatches, emptyMap()))
    }
}
