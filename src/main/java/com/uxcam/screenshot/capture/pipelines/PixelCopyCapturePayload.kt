package com.uxcam.screenshot.capture.pipelines

/**
 * What a frame-synchronised capture resumes with: the copy result and the measurement taken at
 * the frame's pre-draw (null when none was taken).
 */
internal data class PixelCopyCapturePayload(
    val result: PixelCopyResult,
    val measurement: FrameMeasurement?,
)
