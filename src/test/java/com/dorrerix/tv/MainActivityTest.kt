/*
 * Runs MainActivity against the media server from startStandIn and drives it by D-pad keys, from
 * home into a film detail and back. threePressExit checks nextExitBackStep directly, using bare
 * states and timestamps. close ends each test's screens so no queued work carries into the next
 * test.
 */
package com.dorrerix.tv

import android.view.KeyEvent
import com.dorrerix.tv.navigation.ExitBackAction
import com.dorrerix.tv.navigation.ExitBackState
import com.dorrerix.tv.navigation.nextExitBackStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityTest {
    @After fun close() = closeScreens()

    @Test fun startsOnHomeOpensADetailByKeysAndGoesBack() {
        startStandIn().use {
            val screen = Screen(launch(MainActivity::class.java))
            screen.press() // a TV is not in touch mode
            screen.waitForText("热门电影")
            // after the splash the silent update check finds the stand-in's newer version
            screen.waitUntil { screen.focusedTexts() == listOf("立即更新") }
            // Each key is followed by a wait for its target to hold focus, so a move that lands
            // late fails at that wait and not at a later key.
            fun pressUntilFocused(code: Int, text: String) {
                screen.press(code)
                screen.waitUntil { text in screen.focusedTexts() }
            }
            pressUntilFocused(KeyEvent.KEYCODE_DPAD_RIGHT, "暂不更新")
            pressUntilFocused(KeyEvent.KEYCODE_DPAD_CENTER, "首页")
            pressUntilFocused(KeyEvent.KEYCODE_DPAD_DOWN, "立即播放")
            pressUntilFocused(KeyEvent.KEYCODE_DPAD_DOWN, "8.6") // 星河尽头, first of 热门电影
            screen.press(KeyEvent.KEYCODE_DPAD_CENTER)
            screen.waitForText("导演：林照")
            // The home texts must be gone before BACK is pressed; otherwise the later wait for
            // 热门电影 could pass while home was still showing.
            screen.waitUntil { "热门电影" !in screen.texts() }
            screen.press(KeyEvent.KEYCODE_BACK)
            screen.waitForText("热门电影")
        }
    }

    @Test fun threePressExit() {
        fun step(state: ExitBackState, now: Long) = nextExitBackStep(state, now)
        // Presses at 0, 1.5 s and 3 s arm, show the prompt and exit. Starting over at ARMED
        // happens when a press comes 2.5 s after arming, when one comes at 6 s after the prompt,
        // and when the clock reads 4 s after a press recorded at 5 s.
        val (armed, a1) = step(ExitBackState(), 0)
        val (prompt, a2) = step(armed, 1_500)
        val (_, a3) = step(prompt, 3_000)
        assertEquals(listOf(ExitBackAction.ARMED, ExitBackAction.SHOW_PROMPT, ExitBackAction.EXIT), listOf(a1, a2, a3))
        assertEquals(ExitBackAction.ARMED, step(armed, 2_500).second)
        assertEquals(ExitBackAction.ARMED, step(prompt, 6_000).second)
        assertEquals(ExitBackAction.ARMED, step(prompt.copy(lastPressAtMs = 5_000), 4_000).second)
    }
}
