package com.uxcam.screenshot.capture.di

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap

import com.uxcam.screenshot.capture.BitmapRecycler
import com.uxcam.screenshot.capture.CapturePipelineSelector
import com.uxcam.screenshot.capture.FrameCaptureAdapter
import com.uxcam.screenshot.capture.FrameCaptureDeviceCapabilities
import com.uxcam.screenshot.capture.FrameCaptureFeatureFlags
import com.uxcam.screenshot.capture.FrameCaptureOrchestrator
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.NoOpBitmapRecycler
import com.uxcam.screenshot.capture.NoOpFrameCaptureTelemetry
import com.uxcam.screenshot.capture.OcclusionConfig
import com.uxcam.screenshot.capture.OcclusionPreferenceProvider
import com.uxcam.screenshot.capture.OcclusionProcessor
import com.uxcam.screenshot.capture.OcclusionProcessorFactory
import com.uxcam.screenshot.capture.OrchestratorConfig
import com.uxcam.screenshot.capture.PoolingBitmapRecycler
import com.uxcam.screenshot.capture.ResourcePoolManager
import com.uxcam.screenshot.capture.SnapshotProviderFactory
import com.uxcam.screenshot.di.ScreenshotModule
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import com.uxcam.screenshot.viewocclusion.WebViewRectCacheImpl

/**
 * Dependency injection module for frame capture system.
 *
 * This module is a singleton, like [ScreenshotModule].
 *
 * All frame capture components are lazily initialized.
 */
internal class FrameCaptureModule private constructor() {

    private var deviceCapabilities: FrameCaptureDeviceCapabilities? = null
    private var pipelineSelector: CapturePipelineSelector? = null
    private var resourceManager: ResourcePoolManager? = null
    private var orchestrator: FrameCaptureOrchestrator? = null
    private var adapter: FrameCaptureAdapter? = null
    private var telemetry: FrameCaptureTelemetry? = null
    private var occlusionProcessor: OcclusionProcessor? = null
    private var bitmapRecycler: PoolingBitmapRecycler? = null
    private var orchestratorConfig: OrchestratorConfig? = null

    /** WebView rect cache + scanner (lazy, feature-gated). */
    private var webViewRectCache: WebViewRectCacheImpl? = null
    private var webViewOcclusionScanner: WebViewOcclusionScanner? = null

    /**
     * Calculates optimal pool size based on available device memory.
     *
     * Uses ActivityManager to get available memory and allocates
     * a conservative portion for bitmap pooling.
     *
     * @param context Application context for memory info
     * @return Optimal pool size in bytes
     */
    private fun calculateOptimalPoolSize(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Get screen resolution for bitmap size estimation
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        // Four bytes per pixel, matching ARGB_8888. The product is Int, so a 1080x2400 screen
        // gives 10,368,000 bytes for one frame.
        val singleBitmapSize = screenWidth * screenHeight * 4 // ARGB_8888

        // Allocate conservative portion of available memory for pooling
        // Use 5% of available memory, but cap at reasonable maximum (100MB)
        val conservativeAllocation = (memoryInfo.availMem / (1024L * 1024L) / 20L) // 5% of available memory, in MB
        val maxPoolSizeMb = 100L // 100MB max

        // Never pool more than 3 bitmaps of the current screen size
        val maxBitmapsSize = singleBitmapSize * 3L

        // The MB-based minimum is scaled back to bytes. For example, 2 GB available gives 2048 /
        // 20 = 102 MB, which is capped at 100 MB, or 104,857,600 bytes. That is then compared with
        // three frames of 10,368,000 bytes, and the smaller value, 31,104,000, wins.
        val optimalSize = minOf(maxPoolSizeMb, conservativeAllocation) * 1024L * 1024L
        return minOf(maxBitmapsSize, optimalSize)
    }

    /**
     * Gets or creates the FrameCaptureAdapter.
     *
     * @param context Application context for component initialization
     * @return the shared FrameCaptureAdapter
     */
    fun getAdapter(context: Context): FrameCaptureAdapter {
        // Built once and reused. The adapter and the snapshot factory get the same occlusion
        // processor and WebView scanner instances that the orchestrator gets.
        if (adapter == null) {
            val screenshotModule = ScreenshotModule.getInstance()
            val preferenceProvider = OcclusionPreferenceProvider.create(
                screenshotModule.occlusionDecisionRepository,
                screenshotModule.screenshotStateHolder
            )
            val snapshotProviderFactory = SnapshotProviderFactory(
                occlusionProcessor = getOcclusionProcessor(),
                sensitiveViewScanner = screenshotModule.sensitiveViewScanner,
                sensitiveViewRegistry = screenshotModule.sensitiveViewRegistry,
                occlusionDecisionRepository = screenshotModule.occlusionDecisionRepository,
                webViewOcclusionScanner = getWebViewOcclusionScanner()
            )

            adapter = FrameCaptureAdapter(
                orchestrator = getOrchestrator(context),
                preferenceProvider = preferenceProvider,
                snapshotProviderFactory = snapshotProviderFactory
            )
        }
        // This is non-null here because the branch above assigns it whenever it was null.
        return adapter!!
    }

    /**
     * Gets or creates the bitmap recycler instance.
     *
     * Returns NoOpBitmapRecycler if bitmap pooling is disabled via feature flag.
     */
    fun getBitmapRecycler(context: Context): BitmapRecycler {
        // The flag is checked on every call. When it is off, a fresh no-op recycler is returned
        // and the pooled instance is left untouched, so markBitmapAsPooled still reaches that
        // pooled instance if it exists.
        return if (FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.BITMAP_POOL_ENABLED)) {
            if (bitmapRecycler == null) {
                bitmapRecycler = PoolingBitmapRecycler(
                    resourceManager = getResourceManager(context),
                    telemetry = getTelemetry()
                )
            }
            bitmapRecycler!!
        } else {
            NoOpBitmapRecycler()
        }
    }

    /**
     * Gets or creates the device capabilities instance.
     *
     * Uses lazy initialization.
     */
    fun getDeviceCapabilities(context: Context): FrameCaptureDeviceCapabilities {
        if (deviceCapabilities == null) {
            // The application context is kept rather than the caller's context, so a long-lived
            // capability object does not hold onto an Activity.
            deviceCapabilities = FrameCaptureDeviceCapabilities(
                context = context.applicationContext,
                telemetry = getTelemetry()
            )
        }
        return deviceCapabilities!!
    }

    /**
     * Gets or creates the occlusion processor instance.
     */
    fun getOcclusionProcessor(): OcclusionProcessor {
        if (occlusionProcessor == null) {
            val config = OcclusionConfig.fromFeatureFlags()
            occlusionProcessor = OcclusionProcessorFactory.create(getTelemetry(), config)
        }
        return occlusionProcessor!!
    }

    /**
     * Gets or creates the WebView occlusion scanner, or null if the pipeline is disabled.
     *
     * Returns a shared instance so the rect cache is shared across all callers.
     */
    fun getWebViewOcclusionScanner(): WebViewOcclusionScanner? {
        // The flag is checked before the cached instance, so turning it off makes every call
        // return null even after a scanner was built.
        if (!FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED)) {
            return null
        }
        if (webViewOcclusionScanner == null) {
            // An existing cache is reused when only the scanner was cleared, so rects collected
            // earlier survive the scanner being rebuilt.
            val cache = webViewRectCache ?: WebViewRectCacheImpl(
                ttlMs = 1000L,
                maxEntries = 5
            ).also { webViewRectCache = it }
            webViewOcclusionScanner = WebViewOcclusionScanner(
                timeoutMs = 400L,
                rectCache = cache
            )
        }
        return webViewOcclusionScanner
    }

    /**
     * Gets or creates the main orchestrator instance.
     */
    fun getOrchestrator(context: Context): FrameCaptureOrchestrator {
        if (orchestrator == null) {
            val enableAdvancedTelemetry = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.IMPROVED_FRAME_CAPTURE_ARCHITECTURE)
            // Ensure config is properly initialized with bitmap pool and telemetry settings
            val config = orchestratorConfig?.copy(
                adaptiveIntervalsEnabled = true, // Always enable adaptive capture intervals
                bitmapPoolingEnabled = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.BITMAP_POOL_ENABLED),
                maxPoolSizeBytes = if (FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.BITMAP_POOL_ENABLED)) {
                    // The pool size is computed from current memory when the orchestrator is
                    // built. It can differ from the size getResourceManager computed at another
                    // moment.
                    calculateOptimalPoolSize(context)
                } else {
                    0L
                },
                telemetryEnabled = enableAdvancedTelemetry
            ) ?: OrchestratorConfig(
                adaptiveIntervalsEnabled = true, // Always enable adaptive capture intervals
                bitmapPoolingEnabled = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.BITMAP_POOL_ENABLED),
                maxPoolSizeBytes = if (FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.BITMAP_POOL_ENABLED)) {
                    calculateOptimalPoolSize(context)
                } else {
                    0L
                },
                telemetryEnabled = enableAdvancedTelemetry
            )
            // The config is stored before the selector is built below. getPipelineSelector then
            // copies from this config and writes back the copy with the synthetic compensation
            // flag.
            orchestratorConfig = config

            val screenshotModule = ScreenshotModule.getInstance()

            orchestrator = FrameCaptureOrchestrator(
                deviceCapabilities = getDeviceCapabilities(context),
                pipelineSelector = getPipelineSelector(context),
                resourceManager = getResourceManager(context),
                telemetry = getTelemetry(),
                config = config,
                occlusionProcessor = getOcclusionProcessor(),
                sensitiveViewScanner = screenshotModule.sensitiveViewScanner,
                sensitiveViewRegistry = screenshotModule.sensitiveViewRegistry,
                occlusionDecisionRepository = screenshotModule.occlusionDecisionRepository,
                webViewOcclusionScanner = getWebViewOcclusionScanner()
            )
        }
        return orchestrator!!
    }

    /**
     * Gets or creates the pipeline selector instance.
     */
    fun getPipelineSelector(context: Context): CapturePipelineSelector {
        if (pipelineSelector == null) {
            // Ensure config is properly initialized for pipeline selector
            val config = (orchestratorConfig ?: OrchestratorConfig()).copy(
                adaptiveIntervalsEnabled = true, // Always enable adaptive capture intervals
                bitmapPoolingEnabled = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.BITMAP_POOL_ENABLED),
                syntheticCompensationEnabled = FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.SCROLL_DELTA_COMPENSATION)
            )
            orchestratorConfig = config
            pipelineSelector = CapturePipelineSelector(
                deviceCapabilities = getDeviceCapabilities(context),
                telemetry = getTelemetry(),
                config = config
            )
        }
        return pipelineSelector!!
    }

    /**
     * Gets or creates the resource pool manager.
     */
    fun getResourceManager(context: Context): ResourcePoolManager {
        // When pooling is off, nothing is cached. Every call builds a new manager with a zero-byte
        // pool.
        if (resourceManager == null && FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.BITMAP_POOL_ENABLED)) {
            val poolSize = calculateOptimalPoolSize(context)
            resourceManager = ResourcePoolManager(
                maxBytes = poolSize,
                telemetry = getTelemetry(),
                context = context
            )
        }
        return resourceManager ?: ResourcePoolManager(
            maxBytes = 0L,
            telemetry = getTelemetry(),
            context = context
        )
    }

    /**
     * Gets or creates the telemetry instance.
     */
    fun getTelemetry(): FrameCaptureTelemetry {
        if (telemetry == null) {
            // The flag is read only on first creation. Changing it later has no effect until
            // invalidateCache clears the instance.
            telemetry = if (FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.ADVANCED_TELEMETRY)) {
                ProductionFrameCaptureTelemetry()
            } else {
                NoOpFrameCaptureTelemetry()
            }
        }
        return telemetry!!
    }

    /**
     * Invalidates all cached components.
     *
     * Releases the pipeline selector and adapter and clears the WebView rect cache.
     */
    fun invalidateCache() {
        // Release happens before the references are dropped, because after nulling nothing here
        // could reach them to release them.
        deviceCapabilities?.invalidateCache()
        pipelineSelector?.release()
        adapter?.release()

        // The cache is emptied as well as dropped, so a scanner still held elsewhere sees no stale
        // rects.
        webViewRectCache?.invalidateAll()

        deviceCapabilities = null
        pipelineSelector = null
        // Telemetry is not reset, so it survives invalidation along with its flag decision.
        resourceManager = null
        orchestrator = null
        adapter = null
        occlusionProcessor = null
        bitmapRecycler = null
        orchestratorConfig = null
        webViewOcclusionScanner = null
        webViewRectCache = null
    }

    /**
     * Marks a bitmap as pooled.
     *
     * Call this after acquiring bitmaps from the pool
     * to enable proper lifecycle tracking.
     */
    internal fun markBitmapAsPooled(bitmap: Bitmap) {
        // This is a no-op until getBitmapRecycler has built the pooled recycler with the flag on.
        bitmapRecycler?.markAsPooled(bitmap)
    }

    companion object {
        @Volatile
        private var instance: FrameCaptureModule? = null

        /**
         * Gets the singleton instance.
         *
         * Uses double-checked locking for thread-safe lazy initialization.
         */
        fun getInstance(): FrameCaptureModule {
            // Volatile plus the second check under the lock means only one instance is ever
            // published. The getters themselves are not synchronized.
            return instance ?: synchronized(this) {
                instance ?: FrameCaptureModule().also { instance = it }
            }
        }

        /**
         * Resets the singleton instance, invalidating its cached components.
         */
        fun resetInstance() {
            // This is not under the lock, so a getInstance racing with it can get the old, already
            // invalidated instance.
            instance?.invalidateCache()
            instance = null
        }
    }
}
