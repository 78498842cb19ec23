package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.util.Size

/**
 * Capabilities of a capture pipeline
 */
data class PipelineCapabilities(
    val supportsHardwareAcceleration: Boolean,
    val supportsAsyncCapture: Boolean,
    val maxBitmapSize: Size,
    val supportedConfigs: List<Bitmap.Config>,
    val requiresMainThread: Boolean = false
)
