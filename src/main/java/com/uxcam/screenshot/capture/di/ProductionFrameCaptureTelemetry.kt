/*
 * Serves as the telemetry object that FrameCaptureModule.getTelemetry creates when the advanced
 * telemetry flag is on, and it is shared by every component that module builds. Callers get
 * elapsed capture times from the timers it hands out, while every report call returns at once
 * without keeping its arguments.
 */
package com.uxcam.screenshot.capture.di

import com.uxcam.screenshot.capture.CaptureCapabilityProfile
import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenshot.capture.CaptureTimer
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.FrameMetadata

/**
 * Production implementation of FrameCaptureTelemetry.
 *
 * Feature flag: advanced_telemetry
 *
 * All recording methods are no-ops; only the capture timer measures anything.
 */
internal class ProductionFrameCaptureTelemetry : FrameCaptureTelemetry {

    private val TAG = "FrameCapture"

    override fun startCaptureTimer(): CaptureTimer {
        // Each call builds a new timer with its own start time, so overlapping captures can be
        // timed on their own without sharing state.
        return ProductionCaptureTimer()
    }

    override fun recordCaptureLatency(timeMs: Long, method: CaptureMethod) {
    }

    override fun recordCaptureSuccess(method: CaptureMethod, metadata: FrameMetadata) {
    }

    override fun recordCaptureFailure(method: CaptureMethod, error: Throwable, isFirstFrame: Boolean) {
    }

    override fun recordFallback(fromMethod: CaptureMethod, toMethod: CaptureMethod, reason: String) {
    }

    override fun recordDeviceCapabilityAssessment(profile: CaptureCapabilityProfile) {
    }

    override fun recordPoolBitmapReturned() {}

    override fun recordResourcePoolStats(poolHits: Int, poolMisses: Int, currentPoolSize: Int) {
    }

    override fun recordMemoryUsage(usedMemoryMB: Long, peakMemoryMB: Long) {
    }

    override fun recordOcclusionProcessing(timeMs: Long, cacheHit: Boolean) {
    }

    override fun recordOcclusionCacheHit() {}
    override fun recordOcclusionCacheMiss() {}

    override fun recordOcclusionType(type: String, details: String) {
    }

    override fun recordSecureContentSkipped(pipelineName: String) {
    }

    override fun recordOverlayWindowsDrawn(overlayCount: Int, timeMs: Long) {
    }

    override fun recordOverlaySkipped(reason: String, viewCount: Int) {
    }

    override fun recordSurfaceViewsDrawn(successCount: Int, timeMs: Long) {
    }

    override fun recordKeyboardOverlayDrawn(rectCount: Int, source: String) {
    }

    override fun recordKeyboardOverlayFallbackUsed() {
    }

    override fun recordKeyboardOverlaySkipped(reason: String) {
    }

    override fun recordPixelCopyResult(resultCode: Int, attemptCount: Int) {
    }

    override fun recordFrameDropped(reason: String, deltaMagnitude: Float) {
    }

    override fun recordCompensationApplied(deltaX: Float, deltaY: Float, magnitude: Float) {
    }

    override fun recordPipelineSelection(selectedPipeline: String, reason: String) {
    }

    override fun recordWebViewOcclusionApplied(webViewCount: Int, rectCount: Int) {
    }

    override fun recordStaleSnapshot(reason: String, viewId: Int) {
    }

    override fun recordWebViewFallbackUsed(count: Int) {
    }

    // =========================================================================
    // CaptureTimer
    // =========================================================================

    class ProductionCaptureTimer : CaptureTimer {
        /**
         * The start time is fixed when the timer is built, which is the moment startCaptureTimer
         * runs, not when the capture itself begins.
         */
        private val startTime = System.currentTimeMillis()
        /**
         * Nothing is reset, so each call measures from the same start: if the timer starts at 1000
         * ms, stop at 1250 returns 250 and a later stop at 1400 returns 400. The wall clock can be
         * changed while the timer runs, which can shift the result or make it negative.
         */
        override fun stop(): Long = System.currentTimeMillis() - startTime
    }
}
