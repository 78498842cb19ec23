/*
 * Checks how WebView input fields get masked in the frame capture pipeline and in
 * WebViewOcclusionImplV2, and how the rect cache ages, evicts and counts entries. A 200x200
 * WebView sits at (20,20) and a 40x40 green box at (260,20) on a blue background.
 * ShadowRectWebView reports one input rect, (10,10)-(110,40), in the WebView's own pixels. Tests
 * change the shadow's companion fields to make the page answer, stay silent or answer late.
 * tearDown resets those fields along with the flags, the capture module and the hidden views,
 * since all of them outlive a test.
 */
package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import com.uxcam.runWithMainLooper
import com.uxcam.screenaction.models.UXCamOccludeView
import com.uxcam.screenshot.capture.FrameCaptureFeatureFlags
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.viewRoots
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import java.lang.ref.WeakReference
import java.time.Duration

/** PixelCopy that reports success only after 1.5 s, past V2's 1 s watchdog. */
@Implements(PixelCopy::class)
class LatePixelCopy {
    companion object {
        @JvmStatic
        @Implementation
        fun request(source: Window, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) {
            // Only the success callback is posted, 1500 ms later, and dest is never written.
            handler.postDelayed({ listener.onPixelCopyFinished(PixelCopy.SUCCESS) }, 1500)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowRectWebView::class])
class WebViewOcclusionTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = FrameLayout(activity).apply { setBackgroundColor(Color.BLUE) }
    private val webView = WebView(activity)
    private val box = View(activity).apply { setBackgroundColor(Color.GREEN) }
    /**
     * Views added here are ones the V2 path must cover whole.
     */
    private val hidden = ScreenshotModule.getInstance().screenshotStateHolder.viewsToHide

    init {
        content.addView(webView, FrameLayout.LayoutParams(200, 200).apply { setMargins(20, 20, 0, 0) })
        content.addView(box, FrameLayout.LayoutParams(40, 40).apply { setMargins(260, 20, 0, 0) })
        activity.setContentView(content)
        // Duration.ZERO runs the tasks already due, such as layout, without moving the clock.
        idle(Duration.ZERO)
        // Set after layout, so the first capture of each test finds this rect.
        ShadowRectWebView.rects = listOf(Rect(10, 10, 110, 40))
    }

    @After
    fun tearDown() {
        ShadowRectWebView.rects = emptyList()
        ShadowRectWebView.calls = 0
        ShadowRectWebView.rawAnswer = null
        ShadowRectWebView.lateText = null
        hidden.clear()
        FrameCaptureFeatureFlags.resetToDefaults()
        FrameCaptureModule.resetInstance()
    }

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Screen points: the input's centre, a spot of the WebView away from it, one beside the WebView. */
    private fun points(): List<Point> {
        val at = IntArray(2).also { webView.getLocationOnScreen(it) }
        // Offset (60,25) falls inside the rect's 10..110 by 10..40. Offset (150,150) lies outside
        // it but inside the WebView. The third point is at x 230, y 120, which is left of the box
        // (260..300) and below it.
        return listOf(Point(at[0] + 60, at[1] + 25), Point(at[0] + 150, at[1] + 150), Point(at[0] + webView.width + 10, at[1] + 100))
    }

    private fun red(bitmap: Bitmap) = points().map { bitmap.getPixel(it.x, it.y) == Color.RED }

    /** Captures a frame; while a silent page is asked, main-looper time runs on (it stands still in Robolectric). */
    private fun maskedInFrame(): List<Boolean> = red(runWithMainLooper {
        coroutineScope {
            val asked = ShadowRectWebView.calls
            // Once the page is silent and has been asked again, each SystemClock.sleep moves
            // Robolectric's clock on, so a wait on the page's answer can run out.
            val clock = launch {
                while (true) { delay(5); if (ShadowRectWebView.rects == null && ShadowRectWebView.calls > asked) SystemClock.sleep(10) }
            }
            // The clock loop is cancelled, so coroutineScope can return once the capture ends.
            FrameCaptureModule.getInstance().getAdapter(activity).captureFrame(activity, activity.viewRoots()).also { clock.cancel() }
        }
    }.first!!)

    /** Runs V2 and lets the main looper go on for 2 s; returns every bitmap the callback got. */
    private fun occludeV2(act: Activity?, target: WebView = webView): List<Bitmap?> {
        val got = ArrayList<Bitmap?>()
        // Each call of the callback is recorded, so tests can check both the bitmap and the number
        // of calls.
        WebViewOcclusionImplV2().captureOccludedScreenshotAndReturnBitmap(act, WeakReference(target), null) { got.add(it) }
        idle(Duration.ofSeconds(2))
        return got
    }

    @Test
    fun frameMasksWebViewInputsOnlyWithFlagOn() {
        // With the flag at its default, only the input point is red.
        assertEquals(listOf(true, false, false), maskedInFrame())
        FrameCaptureFeatureFlags.setEnabled(FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED, false)
        ShadowRectWebView.calls = 0
        assertEquals(listOf(false, false, false), maskedInFrame())
        // With the flag off, the page is never asked for its rects.
        assertEquals(0, ShadowRectWebView.calls)
    }

    @Test
    fun unansweredWebViewMasksCachedRectsThenWholeWebView() {
        // This first capture puts the page's rect into the cache.
        maskedInFrame()
        ShadowRectWebView.rects = null
        // The page no longer answers, yet the cached rect still masks the input.
        assertEquals(listOf(true, false, false), maskedInFrame())
        // past the cache's 1 s life, nothing cached is left: the whole WebView is covered
        idle(Duration.ofSeconds(2))
        assertEquals(listOf(true, true, false), maskedInFrame())
    }

    @Test
    fun v2DrawsElementRectsAndCoversMarkedWebView() {
        assertEquals(listOf(true, false, false), red(occludeV2(activity).single()!!))
        // Marking the WebView's parent covers the WebView, yet the point beside it inside the same
        // parent stays unmasked.
        hidden.add(UXCamOccludeView(content))
        assertEquals(listOf(true, true, false), red(occludeV2(activity).single()!!))
    }

    @Test
    fun v2FallsBackToCachedFrameElseBlurredScreen() {
        val source = ScreenshotModule.getInstance().bitmapSource
        source.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { recycle() })
        // With no activity and only a recycled bitmap in the source, the callback gets null.
        assertEquals(listOf(null), occludeV2(null))
        // a WebView outside the activity's tree, or a page whose answer holds no array (its rects
        // are unknown): the screen blurred, the green box's edge smeared
        val edge = IntArray(2).also { box.getLocationOnScreen(it) }
        for (blurred in listOf(occludeV2(activity, WebView(activity)).single()!!, run { ShadowRectWebView.rawAnswer = "null"; occludeV2(activity).single()!! })) {
            // This is 20 px below the box's top-left corner, and blurring mixes green and blue
            // there, so it is neither.
            val pixel = blurred.getPixel(edge[0], edge[1] + 20)
            assertNotEquals(Color.GREEN, pixel)
            assertNotEquals(Color.BLUE, pixel)
        }
        val cached = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        source.add(cached)
        // A usable cached bitmap comes back as the same instance, both with no activity and for a
        // WebView outside the tree.
        assertSame(cached, occludeV2(null).single())
        assertSame(cached, occludeV2(activity, WebView(activity)).single())
        source.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { recycle() })
    }

    @Test
    @Config(shadows = [ShadowRectWebView::class, LatePixelCopy::class])
    fun v2CallsBackOnceWhenAnAnswerComesLate() {
        // the rect call, then the function's definition, answer after the 300 ms timeout
        for (late in listOf("Rects(", "= function")) {
            // The answer lands 400 ms later, after the 300 ms timeout, and the callback must still
            // run only once.
            ShadowRectWebView.lateText = late
            ShadowRectWebView.lateMs = 400
            assertEquals(1, occludeV2(activity).size)
        }
        // the copy finishes after the watchdog has fallen back
        ShadowRectWebView.lateText = null
        // The pixel copy succeeds only after the 1 s watchdog has fallen back, and there is still
        // a single callback.
        assertEquals(1, occludeV2(activity).size)
    }

    /**
     * Holds the given number of empty rects, with the current uptime as its creation time.
     */
    private fun snapshot(id: Int, rects: Int = 1) =
        WebViewRectSnapshot(id, List(rects) { android.graphics.RectF() }, null, 0, 0, SystemClock.uptimeMillis())

    /** Moves the clock exactly (the looper's frames can carry idleFor past its end). */
    private fun pass(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    @Test
    fun rectCacheExpiresEvictsOldestAndCounts() {
        val cache = WebViewRectCacheImpl(ttlMs = 1000, maxEntries = 2)
        cache.put(1, snapshot(1))
        pass(600)
        // The cache is already at its two-entry limit, so adding 3 evicts 1, the oldest.
        cache.put(2, snapshot(2, rects = 3))
        cache.put(3, snapshot(3))
        assertNull(cache.get(1))
        // Now entries 2 and 3 are each 500 ms old, so both are valid, and the average rect count
        // is (3+1)/2 = 2.
        pass(500)
        val stats = cache.getStats()
        assertEquals(listOf(2, 2, 0, 2), listOf(stats.totalEntries, stats.validEntries, stats.expiredEntries, stats.averageRectCount))
        // Both entries are now 1001 ms old, past the 1000 ms life. They stay in the total but
        // count as expired.
        pass(501)
        assertEquals(listOf(0, 2), cache.getStats().let { listOf(it.validEntries, it.expiredEntries) })
        // Getting an expired entry returns null and removes it, so the size drops from 2 to 1.
        assertNull(cache.get(2))
        assertEquals(1, cache.size())
    }

    @Test
    fun rectCacheReputAtCapacityEvictsNothing() {
        val cache = WebViewRectCacheImpl(ttlMs = 1000, maxEntries = 2)
        cache.put(1, snapshot(1))
        pass(600)
        cache.put(2, snapshot(2))
        // Putting an existing key again replaces that entry, so entry 1 is not evicted at
        // capacity.
        cache.put(2, snapshot(2))
        // 1 is exactly ttlMs old now, which still counts as valid
        pass(400)
        assertEquals(listOf(true, true), listOf(cache.get(1) != null, cache.get(2) != null))
    }
}
