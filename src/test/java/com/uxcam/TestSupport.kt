package com.uxcam

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.WindowManager
import com.uxcam.screenaction.models.ViewRootData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The activity's window as the capture sees it: its decor view, its frame on screen and its params. */
fun Activity.viewRoots(): List<ViewRootData> {
    val decor = window.decorView
    val location = IntArray(2).also { decor.getLocationOnScreen(it) }
    val frame = Rect(location[0], location[1], location[0] + decor.width, location[1] + decor.height)
    return listOf(ViewRootData(decor, frame, window.attributes as WindowManager.LayoutParams))
}

/**
 * Runs [block] off the main thread while the test's (main) thread keeps the main looper turning,
 * as an app's main thread would, and returns its result. With [tickMs] the clock moves on by that
 * much each turn, so delayed work and timeouts come due.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> runWithMainLooper(timeoutMs: Long = 20_000, tickMs: Long = 0, block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!result.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs))
        Thread.sleep(2)
    }
    return result.getCompleted()
}
