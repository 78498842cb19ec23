package com.uxcam.screenshot.capture

/**
 * Thrown when a capture runs past the orchestrator's captureTimeoutMs.
 */
class CaptureTimeoutException(message: String) : Exception(message)
