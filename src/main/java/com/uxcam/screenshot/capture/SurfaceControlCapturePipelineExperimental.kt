/*
 * Provides a capture pipeline that always fails. executeCapture records a failure in telemetry
 * under SURFACE_CONTROL_EXPERIMENTAL and returns a failed Result. getCapabilities reports every
 * flag false, a zero size and no entries.
 */
package com.uxcam.screenshot.capture

import android.util.Size

import kotlin.Result

/**
 * Experimental pipeline for the SurfaceControl copy path. Disabled by default.
 */
internal class SurfaceControlCapturePipelineExperimental(
    override val telemetry: FrameCaptureTelemetry,
) : FrameCapturePipeline {

    override val captureMethod = CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL

    override suspend fun executeCapture(
        request: FrameCaptureRequest,
        resources: CaptureResources,
    ): Result<CapturedFrame> {
        // The failure is recorded in telemetry before returning, so every attempt appears there,
        // not only in the returned Result.
        telemetry.recordCaptureFailure(
            CaptureMethod.SURFACE_CONTROL_EXPERIMENTAL,
            UnsupportedOperationException("SurfaceControl path disabled by default")
        )
        return Result.failure(UnsupportedOperationException("SurfaceControl path disabled by default"))
    }

    override fun getCapabilities(): PipelineCapabilities = PipelineCapabilities(
        false,
        false,
        Size(0, 0),
        emptyList(),
        false,
    )
}
