package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Size and config of the bitmap a capture needs. A width or height of 0 means the display's.
 */
data class ResourceRequirements(
    val width: Int,
    val height: Int,
    val config: Bitmap.Config = Bitmap.Config.ARGB_8888,
    val needsTemporaryBuffers: Boolean = false
)
