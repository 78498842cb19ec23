package com.uxcam.screenshot.viewocclusion

import android.graphics.Bitmap

/**
 * Receives the screen bitmap once WebView occlusion is done; null when no bitmap could be made.
 */
fun interface OnOccludedBitmapReady {
    fun onOccludedBitmapReady(bitmap: Bitmap?)
}
