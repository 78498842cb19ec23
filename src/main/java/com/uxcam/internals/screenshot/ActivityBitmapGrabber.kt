package com.uxcam.internals.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.uxcam.screenshot.utils.ScreenShotBitmapUtil
import kotlin.math.roundToInt

/**
 * Draws an activity's window into a new bitmap at the util's scaling factor.
 */
class ActivityBitmapGrabber(private val screenShotBitmapUtil: ScreenShotBitmapUtil) {

    /** Returns null when the window cannot be drawn (for example, before its first layout). */
    fun capture(activity: Activity): Bitmap? {
        return try {
            val rootView = activity.window.decorView.rootView
            val scale = screenShotBitmapUtil.scalingFactor
            val bitmap = Bitmap.createBitmap(
                (rootView.width * scale).roundToInt(),
                (rootView.height * scale).roundToInt(),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)
            rootView.draw(canvas)
            bitmap
        } catch (e: Exception) {
            null
        }
    }
}
