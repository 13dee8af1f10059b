/*
 * Tests the player on three levels. PlayerScreen plays episodes of film 202 from the media server
 * from startStandIn and is driven by keys. The seek helpers handleDirectSeekKeyDown and
 * commitPendingSeek run on bare Compose state. PlayerEventListener is fed playback states and
 * errors directly. The last two tests share one lazily built ExoPlayer and a coroutine scope on
 * the main dispatcher, so their launched work runs on the looper the test idles.
 */
package com.dorrerix.tv.ui.player

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dorrerix.tv.app
import com.dorrerix.tv.closeScreens
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.showContent
import com.dorrerix.tv.startStandIn
import com.dorrerix.tv.ui.screens.player.PlaybackRequest
import com.dorrerix.tv.ui.screens.player.PlayerEventListener
import com.dorrerix.tv.ui.screens.player.PlayerScreen
import com.dorrerix.tv.ui.screens.player.commitPendingSeek
import com.dorrerix.tv.ui.screens.player.handleDirectSeekKeyDown
import com.dorrerix.tv.ui.theme.DorrerixTvTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerTest {
    @After fun close() = closeScreens()

    @Test fun playsTheEpisodeFromTheStandInAndSavesProgressOnLeaving() {
        startStandIn().use { server ->
            val repo = app().repository
            val detail = runBlocking { repo.getFilmDetail(202, "", "").getOrThrow() }
            val match = detail.vodMatches.single()
            val episodes = runBlocking { repo.getVodDetail(match.sourceKey, match.vodId.toString(), match.vodName).getOrThrow() }.episodes
            // PlayerScreen's leave callback turns showing false, which removes the player from the
            // composition. Leaving is what writes the progress this test reads back.
            var showing by mutableStateOf(true)
            val screen = showContent {
                DorrerixTvTheme {
                    // The request starts at episode index 2, and the first media request the test
                    // waits for is 3.mp4.
                    if (showing) PlayerScreen(PlaybackRequest(detail.film, listOf(match), 0, episodes, 2), repo, app().networkClient.mediaOkHttpClient) { showing = false }
                }
            }
            screen.waitUntil { server.requests.any { "/media/alpha/9202/3.mp4" in it } }
            // the remote: centre moves focus into the OSD, right to 选集, centre opens the drawer on
            // 第3集, down moves to 第4集 and centre plays it
            screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
            screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            screen.waitUntil { screen.focusedTexts() == listOf("选集") }
            screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
            screen.waitUntil { screen.focusedTexts() == listOf("第3集") }
            screen.press(KeyEvent.KEYCODE_DPAD_DOWN)
            screen.waitUntil { screen.focusedTexts() == listOf("第4集") }
            screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
            screen.waitUntil { server.requests.any { "/media/alpha/9202/4.mp4" in it } }
            screen.press(KeyEvent.KEYCODE_BACK)
            // History is polled until the entry written on leaving appears.
            screen.waitUntil { runBlocking { repo.getHistory() }.isNotEmpty() }
            val saved = runBlocking { repo.getHistory() }.single()
            assertEquals(listOf("锦绣山河", "alpha", "9202"), listOf(saved.title, saved.sourceKey, saved.vodId))
            // 第4集 was picked; its 3 s clip may already have ended and moved on once or twice
            assertTrue(saved.episode in 3..5)
            // The label is the saved index counted from one.
            assertEquals("第${saved.episode + 1}集", saved.episodeLabel)
        }
    }

    /**
     * Built only when a test first reads it.
     */
    private val player by lazy { ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build() }
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    @Test fun seekStepGrowsWhileHeldAndCommitsOnce() {
        val preview = mutableStateOf<Long?>(null)
        val position = mutableLongStateOf(0L)
        val direction = mutableIntStateOf(0)
        val big = mutableStateOf(false)
        val hudJob = mutableStateOf<Job?>(null)
        val commitJob = mutableStateOf<Job?>(null)
        val guard = mutableLongStateOf(0L)
        val hud = mutableStateOf(false)
        // Each call sends one seek key down in direction 1 with the given repeat count, against a
        // 600 s duration. The values the test never reads get fresh state.
        fun press(repeat: Int) = handleDirectSeekKeyDown(
            player, scope, mutableLongStateOf(600_000L), preview, mutableLongStateOf(0L), position, direction, big,
            mutableStateOf(false), mutableStateOf(false), androidx.compose.ui.focus.FocusRequester(), hud,
            mutableLongStateOf(0L), hudJob, commitJob, guard, 1, repeat, false,
        )
        // A first press previews 10 s ahead of position 0.
        press(0)
        assertEquals(10_000L, preview.value)
        // By repeat 40 the step has grown: the preview stands at 130 s, big is set and the HUD is
        // showing.
        press(40)
        assertEquals(130_000L to true, preview.value to big.value)
        assertTrue(hud.value)
        // Committing moves position to the preview, clears the preview and sets guard to a time
        // still ahead of now.
        commitPendingSeek(player, scope, commitJob, preview, position, guard, hudJob, hud, direction, big)
        assertEquals(null to 130_000L, preview.value to position.longValue)
        assertTrue(guard.longValue > System.currentTimeMillis())
    }

    @Test fun endedMovesOnUntilTheLastEpisodeAndErrorsRetryOnceThroughTheProxy() {
        val index = mutableIntStateOf(0)
        val resume = mutableLongStateOf(5_000L)
        val usingProxy = mutableStateOf(false)
        val error = mutableStateOf("")
        val eps = listOf(VodEpisode("1", "http://127.0.0.1:1/a.mp4"), VodEpisode("2", "http://127.0.0.1:1/b.mp4"))
        // The listener gets two episodes, a resume position of 5 s, a proxy address and an error
        // text for it to fill.
        val listener = PlayerEventListener(
            mutableStateOf(false), PlaybackRequest(com.dorrerix.tv.data.api.FilmCard(), emptyList(), 0, eps, 0), player, scope,
            mutableStateOf(eps), index, mutableIntStateOf(0), app().repository, mutableStateOf(true), mutableStateOf(false),
            resume, mutableStateOf("HD"), usingProxy, mutableStateOf("http://127.0.0.1:1/proxy"), error,
            mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableLongStateOf(0L),
        )
        // Ending episode 0 moves to index 1 and clears the resume position. Ending the last
        // episode leaves the index at 1.
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(1 to 0L, index.intValue to resume.longValue)
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(1, index.intValue)
        val failure = PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        // A first network failure retries once through the proxy address and shows no error. The
        // second failure sets the error text.
        listener.onPlayerError(failure)
        assertEquals("http://127.0.0.1:1/proxy", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals("", error.value)
        listener.onPlayerError(failure)
        assertTrue(error.value.isNotBlank())
    }
}
