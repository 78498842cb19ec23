package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Takes back bitmaps of captured frames once their user is done with them.
 */
interface BitmapRecycler {
    fun isPooledBitmap(bitmap: Bitmap): Boolean
    fun recycleBitmap(bitmap: Bitmap)
}
