/*
 * Tests PixelCopyCapturePipeline: masking of a registered sensitive view, retries when a copy
 * fails, the LegacyDraw fallback, timeouts that leave no hooks behind, and how scrolling during a
 * capture is gated and compensated. FailingPixelCopy shadows PixelCopy so every copy fails
 * asynchronously. screen builds a scrollable blue page with a green view registered as sensitive,
 * and can make it scroll exactly while the pipeline waits on a frame. pipelineHooks finds that
 * moment by reflecting into ViewTreeObserver and Choreographer for listeners whose class belongs
 * to the pipeline. Registered views, Choreographer pausing, flags and the module are global, so
 * tearDown restores each.
 */
package com.uxcam.screenshot.capture.pipelines

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import com.uxcam.runWithMainLooper
import com.uxcam.screenshot.capture.CaptureResources
import com.uxcam.screenshot.capture.FrameCaptureFeatureFlags
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.NoOpFrameCaptureTelemetry
import com.uxcam.screenshot.capture.OcclusionSnapshotProvider
import com.uxcam.screenshot.capture.OrchestratorConfig
import com.uxcam.screenshot.capture.ResourceRequirements
import com.uxcam.screenshot.capture.ScrollPosition
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.viewRoots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers.getField

/** PixelCopy answering every window copy with ERROR_SOURCE_NO_DATA, as for a window without a buffer yet. */
@Implements(PixelCopy::class)
class FailingPixelCopy {
    companion object {
        /**
         * Counts the copies asked for; a test resets it before its capture.
         */
        var requests = 0

        @JvmStatic
        @Implementation
        fun request(source: Window, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) {
            // The failure is posted to the given handler, so the listener hears of it later on
            // that handler's looper, as with a real copy.
            requests++
            handler.post { listener.onPixelCopyFinished(PixelCopy.ERROR_SOURCE_NO_DATA) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PixelCopyPipelineTest {
    private val registry = ScreenshotModule.getInstance().sensitiveViewRegistry
    private val registered = ArrayList<View>()

    @After
    fun tearDown() {
        registered.forEach { registry.unregisterManual(it) }
        // Unpauses so later tests get frames again.
        ShadowChoreographer.setPaused(false)
        FrameCaptureFeatureFlags.resetToDefaults()
        FrameCaptureModule.resetInstance()
    }

    /**
     * A blue ScrollView holding a green 100x100 view, registered as sensitive, 300px down. Given
     * [scroll], the ScrollView scrolls like a fling, by scroll(n) while drawing the n-th frame whose
     * pre-draw the pipeline measured, so the copy shows the scrolled content.
     */
    private fun screen(scroll: ((Int) -> Int)? = null): Pair<Activity, View> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val masked = View(activity).apply { setBackgroundColor(Color.GREEN) }
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // A 300px spacer places the masked view 300px down, and the 5000px filler below gives the
        // ScrollView room to scroll.
        content.addView(View(activity), LinearLayout.LayoutParams(100, 300))
        content.addView(masked, LinearLayout.LayoutParams(100, 100))
        content.addView(View(activity), LinearLayout.LayoutParams(100, 5000))
        // Counts frames whose pre-draw found a pipeline hook registered. It is raised before
        // scroll reads it, so the first such frame passes 1.
        var measured = 0
        var scrollNow = false
        val scrollView = object : ScrollView(activity) {
            override fun computeScroll() {
                // Runs while the ScrollView draws, and only once per flagged frame.
                if (scrollNow) scrollBy(0, scroll!!(measured)).also { scrollNow = false }
            }
        }
        activity.setContentView(scrollView.apply { setBackgroundColor(Color.BLUE); addView(content) })
        // Registered when the screen is built; it returns true so the frame is never cancelled.
        if (scroll != null) activity.window.decorView.viewTreeObserver.addOnPreDrawListener {
            scrollNow = pipelineHooks(activity) > 0
            if (scrollNow) measured++.also { scrollView.invalidate() }
            true
        }
        registry.registerManual(masked, true)
        // tearDown unregisters every view collected here.
        registered += masked
        // Lays out and draws the first frame before any capture.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to masked
    }

    private suspend fun capture(activity: Activity) = FrameCaptureModule.getInstance().getAdapter(activity).captureFrame(activity, activity.viewRoots())

    private fun location(view: View) = IntArray(2).also { view.getLocationInWindow(it) }

    private fun count(bitmap: Bitmap, color: Int) =
        (0 until bitmap.width).sumOf { x -> (0 until bitmap.height).count { y -> bitmap.getPixel(x, y) == color } }

    /** Runs the pipeline alone with the program's registry snapshot; returns the result and the frames measured. */
    private fun executeAlone(pipeline: PixelCopyCapturePipeline, activity: Activity, bitmap: Bitmap): Pair<Result<CapturedFrame>, Int> {
        // One snapshot is taken per attempt, so this counts the frames the pipeline measured.
        var snapshots = 0
        val provider = object : OcclusionSnapshotProvider {
            override suspend fun captureSnapshot(request: FrameCaptureRequest) =
                FrameCaptureModule.getInstance().getOcclusionProcessor().prepareSnapshot(request).also { snapshots++ }
        }
        val request = FrameCaptureRequest(
            activity, activity.viewRoots(), requirements = ResourceRequirements(bitmap.width, bitmap.height),
            occlusionSnapshotProvider = provider,
        )
        // CaptureResources gets the test's own bitmap, so the pipeline copies into exactly the
        // bitmap the test made.
        return runWithMainLooper(tickMs = 10) { pipeline.executeCapture(request, CaptureResources(bitmap, Canvas())) } to snapshots
    }

    private fun bitmap() = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

    /** Pre-draw listeners and Choreographer callbacks of the pipeline still registered. */
    private fun pipelineHooks(activity: Activity): Int {
        // Reads the decor's private pre-draw listener list; null, when none was ever added, counts
        // as empty.
        val preDraw = getField<Any>(activity.window.decorView.viewTreeObserver, "mOnPreDrawListeners")
            ?.let { getField<List<Any>>(it, "mData") }.orEmpty()
        // Walks each Choreographer callback queue's linked list from mHead through next, taking
        // each entry's action.
        val frame = getField<Array<Any>>(Choreographer.getInstance(), "mCallbackQueues").flatMap { queue ->
            generateSequence(getField<Any>(queue, "mHead")) { getField(it, "next") }.map { getField<Any>(it, "action") }.toList()
        }
        // The prefix match also counts nested and lambda classes, whose JVM names start with the
        // outer class name.
        return (preDraw + frame).count { hook ->
            listOf(PixelCopyRegisterPreDraw::class.java, PixelCopyCapturePipeline::class.java).any { hook.javaClass.name.startsWith(it.name) }
        }
    }

    @Test
    fun pixelCopyFrameMasksRegisteredViewWhereSnapshotLatchedIt() {
        val (activity) = screen()
        val (frame, method) = runWithMainLooper { capture(activity) }
        assertEquals("PixelCopy", method)
        // the window's pixels, and a mask exactly over the 100x100 view: none of it shows
        assertTrue(count(frame!!, Color.BLUE) > 0)
        // None of the 100x100 = 10000 green pixels show, and exactly that many are red.
        assertEquals(listOf(0, 100 * 100), listOf(count(frame, Color.GREEN), count(frame, Color.RED)))
    }

    @Test
    @Config(shadows = [FailingPixelCopy::class])
    fun failedCopyIsRetriedThenReportedAndLegacyDrawTakesOver() {
        val (activity) = screen()
        FailingPixelCopy.requests = 0
        val (frame, method) = runWithMainLooper(tickMs = 10) { capture(activity) }
        // Three copies fail, the pipeline gives up, and the capture falls back to LegacyDraw.
        assertEquals(3, FailingPixelCopy.requests)
        assertEquals("LegacyDraw", method)
        assertTrue(frame != null)
    }

    @Test
    fun copyIntoDestinationPixelCopyRejectsIsRetriedThenReported() {
        val (activity) = screen()
        val pipeline = PixelCopyCapturePipeline(OrchestratorConfig(), NoOpFrameCaptureTelemetry())
        // An immutable copy serves as the destination.
        val (result, frames) = executeAlone(pipeline, activity, bitmap().copy(Bitmap.Config.ARGB_8888, false))
        // The real PixelCopy throws for an immutable destination: each attempt measures a frame again.
        assertEquals(3, frames)
        val error = result.exceptionOrNull()!!
        assertTrue(error is PixelCopyException && error.cause is IllegalArgumentException)
        assertTrue(error.message!!.endsWith("after 3 attempts: Bitmap is immutable"))
    }

    @Test
    fun captureTimedOutAtFrameCallbackOrPreDrawLeavesNoHooks() {
        val (activity) = screen()
        val pending = ArrayList<Int>()
        // Frames come only as the test moves the clock: one frame (the pipeline's pre-draw runs, its
        // frame callback waits), then none (its pre-draw listener waits) until captureTimeoutMs.
        ShadowChoreographer.setPaused(true)
        // Two rounds: one advancing the clock by one frame delay, then one advancing it by none.
        for (frames in listOf(1L, 0L)) {
            val (_, method) = runWithMainLooper {
                coroutineScope {
                    launch {
                        // Waits until the pipeline has registered a hook, then moves the clock.
                        while (withContext(Dispatchers.Main) { pipelineHooks(activity) } == 0) delay(20)
                        withContext(Dispatchers.Main) { ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay().multipliedBy(frames)) }
                        delay(500)
                        // Half a second later, each round finds one pipeline hook still waiting.
                        withContext(Dispatchers.Main) { pending += pipelineHooks(activity) }
                    }
                    capture(activity)
                }
            }
            assertEquals("LegacyDraw", method)
            // Once the capture ends in LegacyDraw, no hook of the pipeline is left.
            assertEquals(0, pipelineHooks(activity))
        }
        assertEquals(listOf(1, 1), pending)
    }

    @Test
    fun fastScrollIsGatedThenSmallScrollShiftsMasks() {
        for (compensation in listOf(true, false)) {
            FrameCaptureModule.resetInstance()
            // The flag is set after the reset, so the module built next uses it.
            FrameCaptureFeatureFlags.setEnabled(FrameCaptureFeatureFlags.SCROLL_DELTA_COMPENSATION, compensation)
            var frames = 0
            // Every measured frame scrolls 30px; 30px over a 15ms frame is 2px/ms.
            val (activity) = screen { frames++; 30 }
            val start = SystemClock.uptimeMillis()
            val (frame, method) = runWithMainLooper { capture(activity) }
            assertEquals("PixelCopy", method)
            // 30px in a 15ms frame is above 1.25px/ms: frames are dropped until gatingTimeoutMs
            assertTrue(frames > 2 && SystemClock.uptimeMillis() - start >= 200)
            // the mask follows the 30px scroll; without compensation a 30px strip of the view shows
            assertEquals(if (compensation) 0 else 30 * 100, count(frame!!, Color.GREEN))
        }
    }

    @Test
    fun largeScrollRetakesFrameAndVelocityComparesSharedViews() {
        // Velocity gating is off, so a scroll does not hold the capture back, and synthetic
        // compensation is on.
        val pipeline = PixelCopyCapturePipeline(
            OrchestratorConfig(enableVelocityGating = false, syntheticCompensationEnabled = true), NoOpFrameCaptureTelemetry(),
        )
        // Only the first measured frame scrolls, by 150px. The pipeline takes a second frame, and
        // its snapshot's rect top is the view's window location after the scroll.
        val (activity, masked) = screen { if (it == 1) 150 else 0 }
        val (result, frames) = executeAlone(pipeline, activity, bitmap())
        assertEquals(2, frames)
        assertEquals(location(masked)[1], result.getOrThrow().occlusionSnapshot!!.roots[0].rects.single().windowRect.top.toInt())

        // When every frame scrolls 150px, all three attempts fail.
        val (always) = screen { 150 }
        val (failure, attempts) = executeAlone(pipeline, always, bitmap())
        assertTrue(failure.exceptionOrNull() is PixelCopyException)
        assertEquals(3, attempts)

        val before = mapOf(0 to mapOf(1 to ScrollPosition(0, 0), 2 to ScrollPosition(0, 0)))
        val after = mapOf(0 to mapOf(1 to ScrollPosition(3, 4), 2 to ScrollPosition(0, 1), 3 to ScrollPosition(0, 900)), 1 to mapOf(1 to ScrollPosition(0, 900)))
        // Only views found in both maps count. View 1 of root 0 moved (3, 4), which is 5px, and
        // over 2ms that gives 2.5px/ms. View 2 moved 1px, giving 0.5. View 3 and root 1 are absent
        // before, so their 900px moves do not count.
        assertEquals(2.5f, pipeline.computeMaxScrollVelocityPxPerMs(before, after, 2), 0f)
    }
}
