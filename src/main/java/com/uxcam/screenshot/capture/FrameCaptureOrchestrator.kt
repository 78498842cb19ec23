/*
 * Captures one frame of an Activity on the default dispatcher: it fills missing dimensions from
 * display metrics, asks the selector for a pipeline, acquires pooled resources and runs the
 * capture under a timeout. If the primary pipeline times out or throws, and fallback is enabled,
 * it retries once with the legacy draw pipeline at clamped dimensions, swapping in a fresh
 * resource set first. Every returned frame ends either with all resources released or with all but
 * the bitmap released, the bitmap then marked pooled and its ownership passed to the returned
 * frame. Telemetry records latency, failures and fallbacks, and an occlusion snapshot provider
 * built for each frame rides on the request the pipeline receives.
 */
package com.uxcam.screenshot.capture

import com.uxcam.screenshot.capture.di.FrameCaptureModule
import com.uxcam.screenshot.capture.pipelines.LegacyDrawCapturePipeline
import com.uxcam.screenshot.capture.pipelines.PixelCopyCapturePipeline
import com.uxcam.screenshot.occlusion.OcclusionDecisionRepository
import com.uxcam.screenshot.viewocclusion.SensitiveViewRegistry
import com.uxcam.screenshot.viewocclusion.SensitiveViewScanner
import com.uxcam.screenshot.viewocclusion.WebViewOcclusionScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Main orchestrator class that coordinates all components of the frame capture system.
 * Manages pipeline selection, resource pooling, fallback policies, and telemetry collection.
 */
class FrameCaptureOrchestrator(
    private val deviceCapabilities: FrameCaptureDeviceCapabilities,
    private val pipelineSelector: CapturePipelineSelector,
    private val resourceManager: ResourcePoolManager,
    private val telemetry: FrameCaptureTelemetry,
    private val config: OrchestratorConfig = OrchestratorConfig(),
    private val occlusionProcessor: OcclusionProcessor? = null,
    private val sensitiveViewScanner: SensitiveViewScanner? = null,
    private val sensitiveViewRegistry: SensitiveViewRegistry? = null,
    private val occlusionDecisionRepository: OcclusionDecisionRepository? = null,
    private val webViewOcclusionScanner: WebViewOcclusionScanner? = null,
) {

    /**
     * Built once per orchestrator from the optional occlusion collaborators; captureFrame asks it
     * for a new provider on every frame.
     */
    private val snapshotProviderFactory = SnapshotProviderFactory(
        occlusionProcessor = occlusionProcessor,
        sensitiveViewScanner = sensitiveViewScanner,
        sensitiveViewRegistry = sensitiveViewRegistry,
        occlusionDecisionRepository = occlusionDecisionRepository,
        webViewOcclusionScanner = webViewOcclusionScanner,
    )

    /**
     * Attaches a per-frame snapshot provider to the request, replacing any existing provider
     * when a new one is available.
     */
    internal fun attachSnapshotProvider(
        request: FrameCaptureRequest,
        occlusionSnapshotProvider: OcclusionSnapshotProvider?
    ): FrameCaptureRequest {
        // Only a non-null provider that differs from the request's current one causes a copy; a
        // null provider leaves any existing provider on the request in place, and the same
        // provider returns the request unchanged.
        return when {
            occlusionSnapshotProvider != null && request.occlusionSnapshotProvider != occlusionSnapshotProvider -> {
                request.copy(occlusionSnapshotProvider = occlusionSnapshotProvider)
            }

            else -> request
        }
    }

    /**
     * Builds the per-frame occlusion snapshot provider.
     */
    private fun buildSnapshotProvider(): OcclusionSnapshotProvider? {
        // The enable flag is passed through, so the factory decides what it returns when occlusion
        // processing is off.
        return snapshotProviderFactory.create(config.enableOcclusionProcessing)
    }

    /**
     * Main capture method with automatic pipeline selection and fallback handling.
     */
    suspend fun captureFrame(request: FrameCaptureRequest): Result<CapturedFrame> = withContext(Dispatchers.Default) {
        // Started before any work, so measured latency covers enrichment, pipeline selection,
        // resource acquisition and any fallback attempt.
        val captureTimer = telemetry.startCaptureTimer()

        // Exceptions thrown by enrichment, selection or acquisition skip the inner handling and
        // land in the outer catch; acquisition failing there means no resources were taken.
        try {
            // If the caller didn't supply explicit dimensions, default to the Activity's display
            val enrichedRequest = enrichRequest(request)

            // Select optimal pipeline
            val pipeline = pipelineSelector.selectOptimalPipeline(enrichedRequest)

            // Acquire resources
            val resources = resourceManager.acquireResources(enrichedRequest.requirements)

            // Build a per-frame occlusion snapshot provider
            val frameSnapshotProvider = buildSnapshotProvider()

            // Attempt capture with timeout
            val captureWithFallback = try {
                // The timeout covers attaching the provider and the capture; the outcome keeps the
                // exact request used, so later occlusion processing sees the same provider.
                withTimeout(config.captureTimeoutMs) {
                    val callSiteRequest = attachSnapshotProvider(enrichedRequest, frameSnapshotProvider)
                    val frameResult = pipeline.capture(callSiteRequest, resources)
                    CaptureOutcome(frameResult, resources, determineCaptureMethod(pipeline), callSiteRequest)
                }
            } catch (e: TimeoutCancellationException) {
                // This exception only feeds telemetry; the cancellation exception itself is passed
                // on as the original error of the fallback.
                val timeoutException = CaptureTimeoutException("Capture timed out after ${config.captureTimeoutMs}ms")
                telemetry.recordCaptureFailure(
                    method = determineCaptureMethod(pipeline),
                    error = timeoutException,
                    isFirstFrame = false
                )
                // The enriched request goes to the fallback without the provider;
                // tryFallbackCapture clamps it and attaches the provider again.
                tryFallbackCapture(
                    enrichedRequest,
                    resources,
                    e,
                    pipeline,
                    frameSnapshotProvider,
                )
            } catch (e: Exception) {
                // Any other exception from the primary pipeline takes the same path as a timeout,
                // only with its own error reported.
                telemetry.recordCaptureFailure(
                    method = determineCaptureMethod(pipeline),
                    error = e,
                    isFirstFrame = false
                )
                tryFallbackCapture(
                    enrichedRequest,
                    resources,
                    e,
                    pipeline,
                    frameSnapshotProvider,
                )
            }

            // After a fallback these are the fallback's resources and LEGACY_DRAW, not the primary
            // ones, so release and reporting follow whichever attempt produced the result.
            val finalResources = captureWithFallback.resources
            val finalMethod = captureWithFallback.method

            // Latency is recorded even when the outcome is a failure, tagged with the method that
            // produced it.
            val latency = captureTimer.stop()
            telemetry.recordCaptureLatency(latency, finalMethod)

            // A failed outcome releases every resource, bitmap included; onFailure is inline, so
            // return@withContext leaves captureFrame directly.
            captureWithFallback.result.onFailure { error ->
                resourceManager.releaseResources(finalResources)
                return@withContext Result.failure(error)
            }

            // Failures have already returned above, so this only unwraps the successful frame.
            val frame = captureWithFallback.result.getOrElse {
                throw it
            }

            // Apply occlusion processing if enabled
            if (occlusionProcessor != null && config.enableOcclusionProcessing) {
                try {
                    // Processing uses the outcome's request, which after a fallback carries the
                    // clamped dimensions.
                    val processedFrame = occlusionProcessor.processOcclusions(frame, captureWithFallback.request)

                    if (processedFrame.bitmap != frame.bitmap) {
                        // The bitmap was replaced by processing, so release all resources normally
                        resourceManager.releaseResources(finalResources)
                        // The processed frame holds its own bitmap, so the pooled bitmap is
                        // released with the other resources.
                        return@withContext Result.success(processedFrame.withOwnershipTransferred())
                    } else {
                        // The bitmap wasn't replaced, so keep it out of the release and hand it to the frame
                        resourceManager.releaseResourcesExceptBitmap(finalResources)
                        // The pooled bitmap now lives on in the returned frame, so it is kept out
                        // of the release and registered with the module before ownership moves.
                        FrameCaptureModule.getInstance().markBitmapAsPooled(processedFrame.bitmap)
                        return@withContext Result.success(processedFrame.withOwnershipTransferred())
                    }
                } catch (e: Exception) {
                    // If occlusion processing fails, collect telemetry and discard the unmasked frame
                    telemetry.recordCaptureFailure(
                        method = finalMethod,
                        error = e,
                        isFirstFrame = false
                    )
                    // The unmasked frame is dropped: its bitmap goes back with all resources and
                    // only the error is returned.
                    resourceManager.releaseResources(finalResources)
                    return@withContext Result.failure(e)
                }
            } else {
                // If occlusion processing is disabled, release everything except the captured bitmap
                resourceManager.releaseResourcesExceptBitmap(finalResources)
                // Without processing the captured bitmap is returned as is, so it is excluded from
                // the release and registered as pooled.
                FrameCaptureModule.getInstance().markBitmapAsPooled(frame.bitmap)
                return@withContext Result.success(frame.withOwnershipTransferred())
            }

        } catch (e: Exception) {
            // The elapsed time is discarded here; the failure is always reported as LEGACY_DRAW
            // with isFirstFrame true, whatever pipeline was selected.
            captureTimer.stop()
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, e, true)
            return@withContext Result.failure(e)
        }
    }

    /**
     * Attempts fallback capture if primary pipeline fails.
     */
    private suspend fun tryFallbackCapture(
        request: FrameCaptureRequest,
        originalResources: CaptureResources,
        originalError: Exception,
        originalPipeline: FrameCapturePipeline,
        occlusionSnapshotProvider: OcclusionSnapshotProvider?,
    ): CaptureOutcome {
        // With fallback disabled the original resources stay in the outcome, and captureFrame's
        // failure branch releases them.
        if (!config.enableFallback) {
            return CaptureOutcome(
                Result.failure(originalError),
                originalResources,
                determineCaptureMethod(originalPipeline),
                request
            )
        }

        // Clamp the requested dimensions to the fallback limits
        val fallbackRequest = request.copy(
            requirements = request.requirements.copy(
                width = minOf(request.requirements.width, config.fallbackMaxWidth),
                height = minOf(request.requirements.height, config.fallbackMaxHeight)
            )
        )

        // Acquire new resources for fallback, then release the original ones. If acquisition
        // throws, the outcome names the original resources, still held, and the failure branch of
        // captureFrame releases them once.
        val fallbackResources = try {
            // Acquisition uses the clamped size: for example, 2400x1080 with limits of 1280 wide
            // and 1920 high acquires for 1280x1080.
            resourceManager.acquireResources(fallbackRequest.requirements)
        } catch (e: Exception) {
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, e, true)
            return CaptureOutcome(
                Result.failure(
                    CaptureFailedException(
                        "Failed to acquire fallback resources",
                        originalError,
                        e
                    )
                ),
                originalResources,
                determineCaptureMethod(originalPipeline),
                request
            )
        }
        // Releasing only after the new set is acquired keeps a failed acquisition from leaving the
        // outcome pointing at resources already returned to the pool.
        resourceManager.releaseResources(originalResources)

        // A new legacy draw pipeline is built for every fallback, even when the primary pipeline
        // was already legacy draw.
        val fallbackPipeline = createFallbackPipeline()
        val originalMethod = determineCaptureMethod(originalPipeline)

        // The reason embeds the original message, which for a timeout is the cancellation
        // exception's message.
        telemetry.recordFallback(
            fromMethod = originalMethod,
            toMethod = CaptureMethod.LEGACY_DRAW,
            reason = "Primary capture failed: ${originalError.message}"
        )

        // The clamped request gets the same per-frame provider the primary attempt used.
        val fallbackRequestWithSnapshot =
            attachSnapshotProvider(fallbackRequest, occlusionSnapshotProvider)

        return try {
            // The fallback has its own timeout; a TimeoutCancellationException is an Exception, so
            // it is caught below like any other failure.
            withTimeout(config.fallbackTimeoutMs) {
                val fallbackResult = fallbackPipeline.capture(fallbackRequestWithSnapshot, fallbackResources)
                CaptureOutcome(
                    fallbackResult,
                    fallbackResources,
                    CaptureMethod.LEGACY_DRAW,
                    fallbackRequestWithSnapshot
                )
            }
        } catch (e: Exception) {
            telemetry.recordCaptureFailure(CaptureMethod.LEGACY_DRAW, e, true)
            // The original resources are already released, so this failed outcome names the
            // fallback resources, which captureFrame's failure branch releases.
            CaptureOutcome(
                Result.failure(
                    CaptureFailedException(
                        "Both primary and fallback capture failed",
                        originalError,
                        e
                    )
                ),
                fallbackResources,
                CaptureMethod.LEGACY_DRAW,
                fallbackRequestWithSnapshot
            )
        }
    }

    /**
     * Fills in missing width or height from the Activity's display metrics.
     */
    private fun enrichRequest(request: FrameCaptureRequest): FrameCaptureRequest {
        val requirements = request.requirements
        // Any non-positive value counts as missing; only when both are positive is the request
        // returned untouched.
        if (requirements.width > 0 && requirements.height > 0) {
            return request
        }

        val displayMetrics = request.activity.resources.displayMetrics
        val width = if (requirements.width > 0) requirements.width else displayMetrics.widthPixels
        // Each side is filled on its own: width 0 and height 1920 on a 1080x2340 display give
        // 1080x1920.
        val height = if (requirements.height > 0) requirements.height else displayMetrics.heightPixels

        return request.copy(
            requirements = requirements.copy(
                width = width,
                height = height
            )
        )
    }

    /**
     * Bundles a result with the resources that must later be released, plus the method and request
     * that produced it, so captureFrame handles primary and fallback outcomes alike.
     */
    data class CaptureOutcome(
        val result: Result<CapturedFrame>,
        val resources: CaptureResources,
        val method: CaptureMethod,
        val request: FrameCaptureRequest,
    )

    /**
     * Creates a fallback pipeline (Legacy Draw).
     */
    private fun createFallbackPipeline(): FrameCapturePipeline {
        /**
         * The fallback always draws with the legacy pipeline and shares this orchestrator's
         * telemetry.
         */
        return LegacyDrawCapturePipeline(telemetry)
    }

    /**
     * Determines capture method from pipeline type.
     */
    private fun determineCaptureMethod(pipeline: FrameCapturePipeline): CaptureMethod {
        // Any pipeline type other than pixel copy is reported as LEGACY_DRAW.
        return when (pipeline) {
            is PixelCopyCapturePipeline -> CaptureMethod.PIXEL_COPY
            is LegacyDrawCapturePipeline -> CaptureMethod.LEGACY_DRAW
            else -> CaptureMethod.LEGACY_DRAW
        }
    }

    /**
     * Gets current device capabilities assessment.
     */
    fun getDeviceCapabilities(): CaptureCapabilityProfile {
        // Nothing is cached in this class; each call delegates to the device capabilities.
        return deviceCapabilities.assessCaptureCapabilities()
    }

    /**
     * Gets pipeline recommendations for the given request.
     */
    fun getRecommendations(request: FrameCaptureRequest): PipelineRecommendations {
        // Read-only query; it neither acquires resources nor records telemetry.
        return pipelineSelector.getPipelineRecommendations(request)
    }

    /**
     * Gets resource pool statistics.
     */
    fun getResourcePoolStats(): PoolStats {
        // Returns the resource manager's statistics as they stand at the time of the call.
        return resourceManager.getPoolStats()
    }

    companion object {
        private const val TAG = "FrameCaptureOrch"
    }
}
