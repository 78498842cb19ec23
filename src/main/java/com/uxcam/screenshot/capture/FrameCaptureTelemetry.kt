/*
 * Declares where capture code reports what it does. The interface holds no state, and each
 * implementation decides what to keep. In the code shown, FrameCapturePipeline.capture reports
 * success or failure after every executeCapture. PixelCopy capture reports copy results, dropped
 * frames and applied compensation. The occlusion closures report occlusion types.
 */
package com.uxcam.screenshot.capture

/**
 * Records what the frame capture system does: latencies, outcomes, fallbacks, pooling and
 * occlusion events.
 */
interface FrameCaptureTelemetry {
    /**
     * Start the timer right before the work being measured, since a CaptureTimer counts from its
     * creation.
     */
    fun startCaptureTimer(): CaptureTimer
    fun recordCaptureLatency(timeMs: Long, method: CaptureMethod)
    fun recordCaptureSuccess(method: CaptureMethod, metadata: FrameMetadata)
    /**
     * isFirstFrame defaults to false, so failures reported by FrameCapturePipeline.capture are
     * never marked as a first frame.
     */
    fun recordCaptureFailure(method: CaptureMethod, error: Throwable, isFirstFrame: Boolean = false)
    fun recordFallback(fromMethod: CaptureMethod, toMethod: CaptureMethod, reason: String)
    fun recordDeviceCapabilityAssessment(profile: CaptureCapabilityProfile)
    fun recordPoolBitmapReturned()
    fun recordResourcePoolStats(poolHits: Int, poolMisses: Int, currentPoolSize: Int)
    fun recordMemoryUsage(usedMemoryMB: Long, peakMemoryMB: Long)
    fun recordOcclusionProcessing(timeMs: Long, cacheHit: Boolean)
    fun recordOcclusionCacheHit()
    fun recordOcclusionCacheMiss()
    fun recordOcclusionType(type: String, details: String)
    fun recordSecureContentSkipped(pipelineName: String)
    fun recordOverlayWindowsDrawn(overlayCount: Int, timeMs: Long)
    fun recordOverlaySkipped(reason: String, viewCount: Int)
    fun recordSurfaceViewsDrawn(successCount: Int, timeMs: Long)
    fun recordKeyboardOverlayDrawn(rectCount: Int, source: String)
    fun recordKeyboardOverlayFallbackUsed()
    fun recordKeyboardOverlaySkipped(reason: String)
    fun recordPixelCopyResult(resultCode: Int, attemptCount: Int)
    fun recordFrameDropped(reason: String, deltaMagnitude: Float)
    fun recordCompensationApplied(deltaX: Float, deltaY: Float, magnitude: Float)
    fun recordPipelineSelection(selectedPipeline: String, reason: String)
    fun recordWebViewOcclusionApplied(webViewCount: Int, rectCount: Int)
    fun recordStaleSnapshot(reason: String, viewId: Int)
    fun recordWebViewFallbackUsed(count: Int)
}
