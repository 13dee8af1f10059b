package com.dorrerix.tv

import android.view.KeyEvent
import java.nio.file.Paths
import mediaserver.MediaServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as it runs here, with Robolectric as its host, for a person to try: points the
 * server address at the stand-in (launch.server, or one started here), starts MainActivity on a
 * 1920x1080 TV screen out of touch mode, presses the keys in launch.keys (UP, DOWN, LEFT, RIGHT,
 * CENTER, BACK, ...; BACK+BACK presses two at once),
 * and after each step prints the texts on screen and saves target/launch/step-N.png. The README
 * names the command; no test run includes it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppLauncher {
    @Test fun launch() {
        val given = System.getProperty("launch.server").orEmpty().trim()
        val local = if (given.isEmpty()) MediaServer(Paths.get("stubs/media-server"), 0) else null
        app().repository.setServerUrl(local?.baseUrl() ?: given)
        val screen = Screen(launch(MainActivity::class.java))
        val keys = System.getProperty("launch.keys").orEmpty().split(",").map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        fun show(step: Int, what: String, rounds: Int = 30) {
            repeat(rounds) { screen.idle(100); Thread.sleep(30) }
            screen.screenshot("target/launch/step-$step.png")
            println("[$step] $what -> focused ${screen.focusedTexts()}\n    ${screen.texts()}")
        }
        screen.press() // a TV is not in touch mode
        show(0, "start", rounds = 60)
        for ((i, key) in keys.withIndex()) {
            // UP, DOWN, LEFT, RIGHT and CENTER are the D-pad's; other names are keycodes as they are.
            // Keys joined by + are pressed in quick succession, as BACK+BACK for the exit prompt.
            val codes = key.split("+").map { name ->
                KeyEvent.keyCodeFromString("KEYCODE_DPAD_$name").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
                    ?: KeyEvent.keyCodeFromString("KEYCODE_$name")
            }
            screen.press(*codes.toIntArray())
            show(i + 1, key)
            if (screen.activity.isFinishing) {
                println("[${i + 1}] the app has exited: MainActivity is finishing; the keys after this one are not pressed")
                break
            }
        }
        closeScreens()
        local?.close()
    }
}
