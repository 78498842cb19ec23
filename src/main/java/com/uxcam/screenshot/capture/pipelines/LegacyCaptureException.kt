package com.uxcam.screenshot.capture.pipelines

/**
 * Exception thrown when the legacy capture path fails.
 */
class LegacyCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
