package com.uxcam.screenshot.capture

/**
 * Metadata of a captured frame: the method that took it ("PixelCopy" or "LegacyDraw"), the time
 * it took and whether occlusion was applied.
 */
data class FrameMetadata(
    val captureMethod: String = "",
    val captureTimeMs: Long = 0L,
    val occlusionApplied: Boolean = false
)
