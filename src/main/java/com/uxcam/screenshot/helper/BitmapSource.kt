package com.uxcam.screenshot.helper

import android.graphics.Bitmap

/**
 * Receives the frames taken of the screen and keeps the latest, for reuse when a frame
 * cannot be taken.
 */
class BitmapSource {
    @Volatile
    private var lastFrame: Bitmap? = null

    fun getLastFrameCache(): Bitmap? = lastFrame

    fun add(bitmap: Bitmap) {
        lastFrame = bitmap
    }
}
