package com.uxcam.screenshot.capture

import android.graphics.Bitmap

/**
 * Recycler used when bitmap pooling is off: nothing is pooled and nothing is done.
 */
class NoOpBitmapRecycler : BitmapRecycler {
    override fun isPooledBitmap(bitmap: Bitmap): Boolean = false

    override fun recycleBitmap(bitmap: Bitmap) {}
}
