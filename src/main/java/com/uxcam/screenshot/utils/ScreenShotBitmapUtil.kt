package com.uxcam.screenshot.utils

/**
 * Holds the scale at which screens are drawn into bitmaps (1 is full resolution).
 */
class ScreenShotBitmapUtil private constructor() {
    @Volatile
    var scalingFactor: Float = 1f

    companion object {
        private val instance = ScreenShotBitmapUtil()

        @JvmStatic
        fun getInstance(): ScreenShotBitmapUtil = instance
    }
}
