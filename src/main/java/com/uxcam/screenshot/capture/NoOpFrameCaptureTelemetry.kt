/*
 * Lets capture code call every telemetry method without any checks. Each record call returns at
 * once and keeps no state, so nothing reported through this instance can be read back later.
 */
package com.uxcam.screenshot.capture

/**
 * Telemetry that records nothing; its timer always reads 0. Used when advanced_telemetry is off.
 */
class NoOpFrameCaptureTelemetry : FrameCaptureTelemetry {
    /**
     * Each call returns a new anonymous timer whose stop reports 0, so any latency computed from
     * it is zero milliseconds.
     */
    override fun startCaptureTimer(): CaptureTimer = object : CaptureTimer {
        override fun stop(): Long = 0L
    }
    override fun recordCaptureLatency(timeMs: Long, method: CaptureMethod) {}
    override fun recordCaptureSuccess(method: CaptureMethod, metadata: FrameMetadata) {}
    /**
     * Overrides may not restate a default value, so isFirstFrame still defaults to false through
     * the interface when callers omit it.
     */
    override fun recordCaptureFailure(method: CaptureMethod, error: Throwable, isFirstFrame: Boolean) {}
    override fun recordFallback(fromMethod: CaptureMethod, toMethod: CaptureMethod, reason: String) {}
    override fun recordDeviceCapabilityAssessment(profile: CaptureCapabilityProfile) {}
    override fun recordPoolBitmapReturned() {}
    override fun recordResourcePoolStats(poolHits: Int, poolMisses: Int, currentPoolSize: Int) {}
    override fun recordMemoryUsage(usedMemoryMB: Long, peakMemoryMB: Long) {}
    override fun recordOcclusionProcessing(timeMs: Long, cacheHit: Boolean) {}
    override fun recordOcclusionCacheHit() {}
    override fun recordOcclusionCacheMiss() {}
    override fun recordOcclusionType(type: String, details: String) {}
    override fun recordSecureContentSkipped(pipelineName: String) {}
    override fun recordOverlayWindowsDrawn(overlayCount: Int, timeMs: Long) {}
    override fun recordOverlaySkipped(reason: String, viewCount: Int) {}
    override fun recordSurfaceViewsDrawn(successCount: Int, timeMs: Long) {}
    override fun recordKeyboardOverlayDrawn(rectCount: Int, source: String) {}
    override fun recordKeyboardOverlayFallbackUsed() {}
    override fun recordKeyboardOverlaySkipped(reason: String) {}
    /**
     * PixelCopy result codes and attempt counts are dropped here, so copy retries leave no trace
     * while this telemetry is in use.
     */
    override fun recordPixelCopyResult(resultCode: Int, attemptCount: Int) {}
    override fun recordFrameDropped(reason: String, deltaMagnitude: Float) {}
    override fun recordCompensationApplied(deltaX: Float, deltaY: Float, magnitude: Float) {}
    override fun recordPipelineSelection(selectedPipeline: String, reason: String) {}
    override fun recordWebViewOcclusionApplied(webViewCount: Int, rectCount: Int) {}
    override fun recordStaleSnapshot(reason: String, viewId: Int) {}
    override fun recordWebViewFallbackUsed(count: Int) {}
}
