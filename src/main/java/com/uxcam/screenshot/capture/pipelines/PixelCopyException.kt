package com.uxcam.screenshot.capture.pipelines

/**
 * Exception reported when a PixelCopy capture cannot be scheduled or copied.
 */
class PixelCopyException(message: String, cause: Throwable? = null) : Exception(message, cause)
