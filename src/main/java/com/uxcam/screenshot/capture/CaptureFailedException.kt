package com.uxcam.screenshot.capture

/**
 * Thrown when both the primary capture and its fallback failed; carries both causes.
 */
class CaptureFailedException(
    message: String,
    val originalError: Throwable,
    val fallbackError: Throwable
) : Exception(message, originalError)
