package com.uxcam.screenshot.capture

/**
 * The ways a frame can be captured.
 */
enum class CaptureMethod {
    PIXEL_COPY,
    LEGACY_DRAW,
    SURFACE_CONTROL_EXPERIMENTAL
}
