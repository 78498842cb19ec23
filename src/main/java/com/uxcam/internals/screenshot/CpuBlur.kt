package com.uxcam.internals.screenshot

import android.graphics.Bitmap

/**
 * Blurs a bitmap's pixels in place on the CPU: a box blur along rows, then along columns.
 */
object CpuBlur {

    @JvmStatic
    fun blur(radius: Int, bitmap: Bitmap) {
        if (radius < 1 || bitmap.isRecycled || !bitmap.isMutable) return
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        val temp = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        boxPass(pixels, temp, height, width, width, 1, radius)
        boxPass(temp, pixels, width, height, 1, width, radius)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * Averages each pixel of [lines] lines of [length] pixels over 2 * radius + 1 neighbours, with
     * a running sum per channel; pixels past the ends repeat the edge pixel.
     */
    private fun boxPass(src: IntArray, dst: IntArray, lines: Int, length: Int, lineStep: Int, step: Int, radius: Int) {
        val sums = IntArray(4)
        val div = 2 * radius + 1
        for (line in 0 until lines) {
            val start = line * lineStep
            sums.fill(0)
            for (k in -radius..radius) addPixel(sums, src[start + k.coerceIn(0, length - 1) * step], 1)
            for (i in 0 until length) {
                dst[start + i * step] = ((sums[0] / div) shl 24) or ((sums[1] / div) shl 16) or
                    ((sums[2] / div) shl 8) or (sums[3] / div)
                addPixel(sums, src[start + (i - radius).coerceAtLeast(0) * step], -1)
                addPixel(sums, src[start + (i + radius + 1).coerceAtMost(length - 1) * step], 1)
            }
        }
    }

    private fun addPixel(sums: IntArray, pixel: Int, sign: Int) {
        sums[0] += sign * (pixel ushr 24)
        sums[1] += sign * ((pixel shr 16) and 0xFF)
        sums[2] += sign * ((pixel shr 8) and 0xFF)
        sums[3] += sign * (pixel and 0xFF)
    }
}
