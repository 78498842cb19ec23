package com.uxcam.screenshot.capture

import android.graphics.Canvas

/**
 * Apply all occlusions to the frame's bitmap.
 *
 * When [latchedSnapshot] is non-null, registry-based and WebView occlusions
 * use it instead of [CapturedFrame.occlusionSnapshot].
 */
internal suspend fun OcclusionProcessor.processOcclusionsFrame(
    request: FrameCaptureRequest,
    frame: CapturedFrame,
    latchedSnapshot: OcclusionSnapshot?,
): CapturedFrame {
    val activity = request.activity
    val normalizedActivity = request.screenTagName ?: activity.javaClass.simpleName

    val timer = telemetry.startCaptureTimer()
    try {
        // Validation always checks the frame's own snapshot, not the latched one.
        if (config.enableOcclusionValidation) {
            frame.occlusionSnapshot?.let { snapshot ->
                validateOcclusionSnapshot(snapshot, request)
            }
        }

        val canvas = Canvas(frame.bitmap)

        val fullScreenOcclusion = getFullScreenOcclusion(request)
        if (fullScreenOcclusion != null) {
            applyFullScreenOcclusion(canvas, frame.bitmap, fullScreenOcclusion, activity)
            // A blur or text rule must not let a secure window's content through.
            applySecureWindowOcclusion(canvas, request)
            val duration = timer.stop()
            return createProcessedFrame(frame, duration, occlusionApplied = true)
        }

        // Resolve which snapshot feeds registry-based ops. Latched
        // snapshot wins when present.
        val effectiveOcclusionSnapshot = latchedSnapshot ?: frame.occlusionSnapshot

        applyRegistryOcclusions(canvas, request, frame, effectiveOcclusionSnapshot, normalizedActivity)
        applyManualRectOcclusions(canvas, request, frame)
        applyComposeOcclusions(canvas, request, frame)
        if (FrameCaptureFeatureFlags.isEnabled(FrameCaptureFeatureFlags.WEBVIEW_OCCLUSION_NEW_PIPELINE_ENABLED)) {
            applyWebViewOcclusions(canvas, request, frame, effectiveOcclusionSnapshot)
        }
        applySecureWindowOcclusion(canvas, request)
        if (config.enableKeyboardOverlay) {
            applyKeyboardOverlayInsets(canvas, request, frame)
        }

        val duration = timer.stop()
        return createProcessedFrame(frame, duration, occlusionApplied = true)
    } catch (e: Exception) {
        // An occlusion error must never let the unmasked frame out: the
        // orchestrator drops the frame; the timer is stopped first.
        timer.stop()
        throw e
    }
}
