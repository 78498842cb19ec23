/*
 * Tests the frame capture module end to end on a Robolectric activity: the adapter's sync and
 * async capture, the orchestrator's fallback to LegacyDraw and its failure paths, the bitmap pool,
 * device capability detection, and the feature flags that decide which parts the module builds.
 * setUp shows a 100x100 blue box at the top-left of a FrameLayout and gives the ActivityManager
 * enough available memory for the pool to have a size. Flags are global and the module is a
 * singleton, so tearDown resets both. A test that changes a flag calls resetInstance so the module
 * rebuilds its parts from it.
 */
package com.uxcam.screenshot.capture

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.uxcam.runWithMainLooper
import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenshot.capture.FrameCaptureFeatureFlags as Flags
import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.capture.di.ProductionFrameCaptureTelemetry
import com.uxcam.screenshot.capture.pipelines.LegacyCaptureException
import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.viewocclusion.WebViewRectCache
import com.uxcam.viewRoots
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameCaptureTest {
    private lateinit var activity: Activity
    private lateinit var box: View
    /**
     * A getter, so each use asks FrameCaptureModule again and sees the instance created after a
     * resetInstance.
     */
    private val module get() = FrameCaptureModule.getInstance()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The pool is sized from available memory, which Robolectric reports as 0.
        shadowOf(activity.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2L shl 30 })
        box = View(activity).apply { setBackgroundColor(Color.BLUE) }
        activity.setContentView(FrameLayout(activity).apply { addView(box, FrameLayout.LayoutParams(100, 100)) })
        // Runs layout and the first draw so the box has a size and location before any capture.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        Flags.resetToDefaults()
        FrameCaptureModule.resetInstance()
    }

    /**
     * Yields the adapter's pair of bitmap and capture method name, or null to null when capture is
     * off.
     */
    private fun capture() = runWithMainLooper { module.getAdapter(activity).captureFrame(activity, activity.viewRoots()) }

    private fun request(roots: List<ViewRootData> = activity.viewRoots()) =
        FrameCaptureRequest(activity, roots, requirements = ResourceRequirements(0, 0))

    /**
     * Uses the module's own capability, selector, resource and telemetry parts, so only the config
     * and the occlusion processor differ from the module's orchestrator.
     */
    private fun orchestrator(config: OrchestratorConfig, processor: OcclusionProcessor? = module.getOcclusionProcessor()) =
        FrameCaptureOrchestrator(
            module.getDeviceCapabilities(activity), module.getPipelineSelector(activity),
            module.getResourceManager(activity), module.getTelemetry(), config, processor
        )

    /** The pixel at the box's centre, or [dx] px right of it, scaled from the window to [bitmap]. */
    private fun pixel(bitmap: Bitmap, dx: Int = 0): Int {
        val loc = IntArray(2).also { box.getLocationOnScreen(it) }
        val decor = activity.window.decorView
        // Maps the window point to the bitmap with integer arithmetic; in a bitmap half the
        // window's width, a window x of 150 reads bitmap x 75.
        return bitmap.getPixel((loc[0] + 50 + dx) * bitmap.width / decor.width, (loc[1] + 50) * bitmap.height / decor.height)
    }

    private fun poolStats() = module.getOrchestrator(activity).getResourcePoolStats()

    @Test
    fun captureReturnsScreenPixelsOnceAndNothingWhenOff() {
        val (bitmap, method) = capture()
        assertEquals("PixelCopy", method)
        val decor = activity.window.decorView
        assertEquals(decor.width to decor.height, bitmap!!.width to bitmap.height)
        assertEquals(Color.BLUE, pixel(bitmap))
        // 100px right of the centre is 50px past the box's right edge.
        assertFalse(pixel(bitmap, dx = 100) == Color.BLUE)

        var calls = 0
        var ok = false
        module.getAdapter(activity).captureFrameAsync(activity, activity.viewRoots()) { b, m ->
            calls++
            ok = Looper.myLooper() == Looper.getMainLooper() && b != null && m == "PixelCopy"
        }
        // Polls until the first callback, then waits 100ms more so that a second callback would be
        // counted.
        runWithMainLooper { while (calls == 0) delay(5); delay(100) }
        assertEquals(1, calls)
        assertTrue(ok)

        // With the architecture flag off, capture yields nothing and takes no bitmap from the
        // pool.
        Flags.setEnabled(Flags.IMPROVED_FRAME_CAPTURE_ARCHITECTURE, false)
        val before = poolStats()
        assertEquals(null to null, capture())
        assertEquals(before, poolStats())
    }

    @Test
    fun slowPrimaryFallsBackToLegacyDrawWithinFallbackSize() {
        // A 1ms timeout makes the primary PixelCopy capture time out, so the fallback runs and
        // draws into at most 160x200.
        val config = OrchestratorConfig(captureTimeoutMs = 1, fallbackMaxWidth = 160, fallbackMaxHeight = 200)
        val frame = runWithMainLooper { orchestrator(config).captureFrame(request()) }.getOrThrow()
        assertEquals("LegacyDraw", frame.metadata.captureMethod)
        assertEquals(160 to 200, frame.bitmap.width to frame.bitmap.height)
        assertEquals(Color.BLUE, pixel(frame.bitmap))
    }

    @Test
    fun failuresNeverYieldAFrame() {
        // Masking throws: the frame is dropped and its bitmap goes back to the pool.
        val failing = object : FrameCaptureTelemetry by NoOpFrameCaptureTelemetry() {
            // The occlusion processor built with this telemetry throws as soon as it starts timing
            // its masking.
            override fun startCaptureTimer(): CaptureTimer = throw IllegalStateException("masking failed")
        }
        val masked = runWithMainLooper {
            orchestrator(OrchestratorConfig(), OcclusionProcessorFactory.create(failing)).captureFrame(request())
        }
        assertEquals("masking failed", masked.exceptionOrNull()?.message)
        // The one bitmap taken for the dropped frame is back in the pool.
        assertEquals(1, poolStats().poolSize)

        // LegacyDraw first (PixelCopy off), with a second window whose view can't draw: both fail.
        Flags.setEnabled(Flags.ENHANCED_PIXELCOPY_PIPELINE, false)
        val broken = object : View(activity) {
            override fun draw(canvas: Canvas) = throw IllegalStateException("broken view")
        }
        // The broken root makes LegacyDraw fail both as the primary pipeline and again as the
        // fallback.
        val roots = activity.viewRoots() + ViewRootData(broken, Rect(0, 0, 10, 10), WindowManager.LayoutParams())
        val both = runWithMainLooper { orchestrator(OrchestratorConfig()).captureFrame(request(roots)) }
            .exceptionOrNull() as CaptureFailedException
        assertTrue(both.originalError is LegacyCaptureException && both.fallbackError is LegacyCaptureException)
        // Both errors wrap the view's own exception as their cause.
        assertEquals(listOf("broken view", "broken view"), listOf(both.originalError, both.fallbackError).map { it.cause?.message })
    }

    @Test
    fun recycledBitmapIsReusedAndPoolTrimsUnderPressure() {
        val recycler = module.getBitmapRecycler(activity)
        // Bitmaps from the pool are known to the recycler, and recycling one puts it back for the
        // next capture.
        val first = capture().first!!
        assertTrue(recycler.isPooledBitmap(first))
        recycler.recycleBitmap(first)
        assertEquals(1, poolStats().poolSize)
        val second = capture().first
        assertSame(first, second)
        // The first capture missed the empty pool, and the second hit the bitmap recycled into it.
        assertEquals(1 to 1, poolStats().let { it.hits to it.misses })

        recycler.recycleBitmap(second!!)
        // A background trim empties the pool and recycles the bitmaps it held.
        activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        assertEquals(0, poolStats().poolSize)
        assertTrue(second.isRecycled)
    }

    @Test
    fun poolOffGivesNoOpRecyclerAndEmptyPool() {
        Flags.setEnabled(Flags.BITMAP_POOL_ENABLED, false)
        val recycler = module.getBitmapRecycler(activity)
        assertTrue(recycler is NoOpBitmapRecycler)
        val bitmap = capture().first!!
        recycler.recycleBitmap(bitmap)
        // The no-op recycler leaves the bitmap usable, and the pool has no bytes to hold.
        assertFalse(bitmap.isRecycled)
        assertEquals(0 to 0L, poolStats().let { it.poolSize to it.maxBytes })
    }

    @Test
    fun capabilitiesFollowDeviceAndApiLevelUntilInvalidated() {
        val orchestrator = module.getOrchestrator(activity)
        val profile = orchestrator.getDeviceCapabilities()
        assertTrue(profile.supportsPixelCopy)
        // On this Robolectric device PixelCopy is both supported and recommended, and the Compose
        // rendering delay is listed as a known issue.
        assertEquals(CaptureMethod.PIXEL_COPY, profile.recommendedMethod)
        assertTrue(DeviceQuirk.COMPOSE_RENDERING_DELAY in profile.knownIssues)
        val recommendations = orchestrator.getRecommendations(request())
        assertEquals(CaptureMethod.PIXEL_COPY, recommendations.primaryRecommendation.method)
        assertEquals(profile.performanceProfile, recommendations.primaryRecommendation.estimatedPerformance)
        // The recommendation lists the other two methods as alternatives.
        assertEquals(
            setOf(CaptureMethod.LEGACY_DRAW, CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL),
            recommendations.alternatives.map { it.method }.toSet()
        )
        assertEquals(profile, recommendations.deviceProfile)

        ShadowBuild.setManufacturer("HUAWEI")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // The profile is cached: a new manufacturer and API level change nothing until
        // invalidateCache.
        assertSame(profile, orchestrator.getDeviceCapabilities())
        module.getDeviceCapabilities(activity).invalidateCache()
        // A Huawei device on API P drops PixelCopy for LegacyDraw and gains the Huawei quirks in
        // place of the Compose delay, and the selector follows it.
        val huawei = orchestrator.getDeviceCapabilities()
        assertFalse(huawei.supportsPixelCopy)
        assertEquals(CaptureMethod.LEGACY_DRAW, huawei.recommendedMethod)
        assertTrue(huawei.knownIssues.containsAll(listOf(DeviceQuirk.HUAWEI_GPU_RENDERING_ISSUE, DeviceQuirk.EMUI_SECURE_WINDOW)))
        assertFalse(DeviceQuirk.COMPOSE_RENDERING_DELAY in huawei.knownIssues)
        assertTrue(module.getPipelineSelector(activity).selectOptimalPipeline(request()) is LegacyDrawCapturePipeline)
    }

    @Test
    fun flagsShapeTheModuleAndResetReleasesIt() {
        assertTrue(module.getTelemetry() is ProductionFrameCaptureTelemetry)
        Flags.setEnabled(Flags.ADVANCED_TELEMETRY, false)
        Flags.setEnabled(Flags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED, false)
        Flags.setEnabled(Flags.ENHANCED_PIXELCOPY_PIPELINE, false)
        assertEquals(false, Flags.getAllFlags()[Flags.ADVANCED_TELEMETRY])
        // The flags take effect only in the instance built after the reset: no-op telemetry, no
        // WebView scanner and LegacyDraw capture.
        FrameCaptureModule.resetInstance()
        assertTrue(module.getTelemetry() is NoOpFrameCaptureTelemetry)
        assertNull(module.getWebViewOcclusionScanner())
        assertEquals("LegacyDraw", capture().second)
        Flags.resetToDefaults()
        assertEquals(true, Flags.getAllFlags()[Flags.ADVANCED_TELEMETRY])

        FrameCaptureModule.resetInstance()
        val adapter = module.getAdapter(activity)
        val selector = module.getPipelineSelector(activity)
        val pipeline = selector.selectOptimalPipeline(request())
        val scanner = module.getWebViewOcclusionScanner()!!
        // Reads the scanner's private rect cache to see whether a reset clears it.
        val cache = ReflectionHelpers.getField<WebViewRectCache>(scanner, "rectCache")
        cache.put(1, WebViewRectSnapshot(1, emptyList(), null, 0, 0, 0L))
        FrameCaptureModule.resetInstance()
        // resetInstance clears the old instance's cache and makes the old selector build a new
        // pipeline.
        assertNull(cache.get(1))
        assertNotSame(pipeline, selector.selectOptimalPipeline(request()))
        var called = false
        // An adapter taken before the reset never calls back, even 200ms later.
        adapter.captureFrameAsync(activity, activity.viewRoots()) { _, _ -> called = true }
        runWithMainLooper { delay(200) }
        assertFalse(called)
    }
}
