/*
 * Draws the request's view roots straight into the pooled bitmap on the main thread. The occlusion
 * snapshot is taken before drawing and attached to the frame. Any exception becomes a failed
 * Result wrapped in LegacyCaptureException, which FrameCapturePipeline.capture records and
 * rethrows.
 */
package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Size
import com.uxcam.screenshot.capture.CaptureMethod
import com.uxcam.screenshot.capture.CaptureResources
import com.uxcam.screenshot.capture.CapturedFrame
import com.uxcam.screenshot.capture.FrameCapturePipeline
import com.uxcam.screenshot.capture.FrameCaptureRequest
import com.uxcam.screenshot.capture.FrameCaptureTelemetry
import com.uxcam.screenshot.capture.FrameMetadata
import com.uxcam.screenshot.capture.PipelineCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures a frame by drawing each view root into the request's bitmap at its window frame,
 * scaled from the extent of all roots to the bitmap. Works on every device; the fallback.
 */
class LegacyDrawCapturePipeline(
    override val telemetry: FrameCaptureTelemetry,
) : FrameCapturePipeline {

    override val captureMethod = CaptureMethod.LEGACY_DRAW

    override suspend fun executeCapture(
        request: FrameCaptureRequest,
        resources: CaptureResources,
    ): Result<CapturedFrame> = withContext(Dispatchers.Main.immediate) {
        val startMs = SystemClock.uptimeMillis()
        try {
            // A missing provider, or a provider that returns null, leaves the frame without a
            // snapshot.
            val snapshot = request.occlusionSnapshotProvider?.captureSnapshot(request)
            val bitmap = resources.bitmap
            val canvas = resources.canvas
            // The same extent OcclusionProcessor maps LegacyDraw masks from.
            val baseWidth = request.viewRoots.maxOfOrNull { it.winFrame.right } ?: 0
            // The extent is the largest right and bottom edge among the roots, measured from the
            // window origin. With no roots, both are 0.
            val baseHeight = request.viewRoots.maxOfOrNull { it.winFrame.bottom } ?: 0
            // Example: roots reaching 1080 by 2400 drawn into a 540 by 1200 bitmap give a scale of
            // 0.5 on both axes. A zero extent keeps the scale at 1.
            val scaleX = if (baseWidth > 0) bitmap.width.toFloat() / baseWidth else 1f
            val scaleY = if (baseHeight > 0) bitmap.height.toFloat() / baseHeight else 1f
            request.viewRoots.forEach { root ->
                val saveCount = canvas.save()
                // Scale is applied before translate, so window offsets are in unscaled pixels. A
                // root at top 100 lands at 50 when the scale is 0.5.
                canvas.scale(scaleX, scaleY)
                canvas.translate(root.winFrame.left.toFloat(), root.winFrame.top.toFloat())
                root.view.draw(canvas)
                // Restoring after each root keeps its transform from carrying over into the next
                // one.
                canvas.restoreToCount(saveCount)
            }
            Result.success(
                CapturedFrame(
                    bitmap = bitmap,
                    metadata = FrameMetadata(
                        captureMethod = "LegacyDraw",
                        captureTimeMs = SystemClock.uptimeMillis() - startMs
                    ),
                    occlusionSnapshot = snapshot
                )
            )
        } catch (e: Exception) {
            Result.failure(LegacyCaptureException("Legacy draw capture failed: ${e.message}", e))
        }
    }

    override fun getCapabilities(): PipelineCapabilities = PipelineCapabilities(
        supportsHardwareAcceleration = false,
        supportsAsyncCapture = false,
        maxBitmapSize = Size(Int.MAX_VALUE, Int.MAX_VALUE),
        supportedConfigs = listOf(Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565),
        requiresMainThread = true
    )
}
