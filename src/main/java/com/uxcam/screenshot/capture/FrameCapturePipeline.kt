package com.uxcam.screenshot.capture

/**
 * One way of capturing a frame into the request's pooled bitmap.
 */
interface FrameCapturePipeline {
    val telemetry: FrameCaptureTelemetry
    val captureMethod: CaptureMethod

    suspend fun executeCapture(request: FrameCaptureRequest, resources: CaptureResources): Result<CapturedFrame>

    fun getCapabilities(): PipelineCapabilities

    /**
     * Runs executeCapture and records its outcome. A failure is thrown, so the orchestrator can
     * fall back.
     */
    suspend fun capture(request: FrameCaptureRequest, resources: CaptureResources): Result<CapturedFrame> {
        val frame = executeCapture(request, resources).getOrElse { error ->
            telemetry.recordCaptureFailure(captureMethod, error)
            throw error
        }
        telemetry.recordCaptureSuccess(captureMethod, frame.metadata)
        return Result.success(frame)
    }
}
