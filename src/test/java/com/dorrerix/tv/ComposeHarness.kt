package com.dorrerix.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Drives a Compose screen under Robolectric: its texts, focus, clicks and keys. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class Screen(val activity: Activity) {
    private val root: RootForTest
        get() = findRoot(activity.window.decorView) ?: error("no compose root")

    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms))
        // Compose lays out changed nodes when it draws, which nothing does here
        findRoot(activity.window.decorView)?.measureAndLayoutForTest()
        looper.idle()
    }

    /** Idles the main looper (and lets the network answer) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle(100)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; texts on screen: ${texts()}" }
            Thread.sleep(20)
        }
    }

    fun texts(): List<String> = mutableListOf<String>().also { collect(root.semanticsOwner.unmergedRootSemanticsNode, it) }

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) { texts().any { text in it } }

    /** The clickable node that shows text (or an image described by it), waiting for it to appear. */
    fun node(text: String): SemanticsNode {
        var found: SemanticsNode? = null
        waitUntil {
            found = find(root.semanticsOwner.rootSemanticsNode) { n ->
                n.config.contains(SemanticsActions.OnClick) &&
                    text in texts(n) + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
            found != null
        }
        return found!!
    }

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle(50)
    }

    /** Moves focus onto the clickable node that shows text, as D-pad navigation would. */
    fun focus(text: String) {
        (root as View).requestFocusFromTouch()
        node(text).config[SemanticsActions.RequestFocus].action!!.invoke()
        idle(50)
    }

    fun focusedTexts(): List<String> =
        find(root.semanticsOwner.rootSemanticsNode) { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?.let { texts(it) }.orEmpty()

    /** Presses keys as a remote would. */
    fun press(vararg codes: Int) {
        // A TV is not in touch mode, so focus can move by keys. Leaving touch mode resets focus a
        // moment later, so that settles before the keys. The compose view comes with the first frame.
        waitUntil { findRoot(activity.window.decorView) != null }
        (root as View).run {
            if (!isFocused) {
                requestFocusFromTouch()
                repeat(10) { idle(100) }
            }
        }
        for (code in codes) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                activity.dispatchKeyEvent(KeyEvent(action, code))
                idle(if (action == KeyEvent.ACTION_DOWN) 30 else 60)
            }
        }
    }

    fun screenshot(path: String) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(path).parentFile?.mkdirs()
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun findRoot(v: View): RootForTest? {
        if (v is RootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun collect(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach { collect(it, out) }
    }

    private fun texts(n: SemanticsNode) = mutableListOf<String>().also { collect(n, it) }

    private fun find(n: SemanticsNode, p: (SemanticsNode) -> Boolean): SemanticsNode? {
        if (p(n)) return n
        for (c in n.children) find(c, p)?.let { return it }
        return null
    }
}

/** Frames advance only with the clock, so an endless animation can't keep idle() busy. */
fun pauseFrames() = ShadowChoreographer.setPaused(true)

private val openActivities = mutableListOf<ActivityController<*>>()

/** Starts an activity as the app would; closeScreens() ends it. */
fun <T : Activity> launch(activityClass: Class<T>): T {
    pauseFrames()
    return Robolectric.buildActivity(activityClass).setup().also { openActivities += it }.get()
}

/** Shows content in a plain activity. */
fun showContent(content: @Composable () -> Unit): Screen {
    val activity = launch(ComponentActivity::class.java)
    activity.setContent(content = content)
    return Screen(activity).also { it.idle(50) }
}

/**
 * Ends the activities a test started and lets their last frames run: work left queued when
 * Robolectric resets the looper would leave Compose's static dispatcher waiting in the next test.
 */
fun closeScreens() {
    openActivities.forEach { it.pause().stop().destroy() }
    openActivities.clear()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
