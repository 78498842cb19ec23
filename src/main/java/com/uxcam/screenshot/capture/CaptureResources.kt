package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Resources acquired for one capture: the pooled bitmap, a canvas drawing into it and any
 * temporary buffers.
 */
data class CaptureResources(
    val bitmap: Bitmap,
    val canvas: Canvas,
    val temporaryBuffers: List<Any> = emptyList()
)
