@file:Suppress("DEPRECATION")

package com.uxcam.internals.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Blurs a bitmap in place with Android's intrinsic blur (RenderScript, radius up to 25 px).
 * Reports false when that cannot run, so the caller blurs on the CPU instead.
 */
object GpuBlurHelper {

    // RenderScript is deprecated from Android 12, where devices may no longer accelerate it.
    fun isSupported(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    fun blur(context: Context, bitmap: Bitmap, radius: Float): Boolean {
        return try {
            val rs = RenderScript.create(context)
            try {
                val input = Allocation.createFromBitmap(rs, bitmap)
                val output = Allocation.createTyped(rs, input.type)
                val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                script.setRadius(radius)
                script.setInput(input)
                script.forEach(output)
                output.copyTo(bitmap)
                true
            } finally {
                rs.destroy()
            }
        } catch (e: Throwable) {
            false
        }
    }
}
