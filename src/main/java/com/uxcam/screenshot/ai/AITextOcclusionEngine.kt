/*
 * Stand-in: no served package does on-device text recognition, so this engine detects no text
 * with a model. It takes the bitmap's most common colour as its background, groups the rows that
 * hold other ink into lines, and splits each line into boxes at gaps wider than the line is tall.
 * The language is not used.
 */
package com.uxcam.screenshot.ai

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.abs

/**
 * Finds the bounding boxes of text-like regions in a frame, for AI text occlusion.
 */
class AITextOcclusionEngine {

    fun detectTextBoundingBoxes(
        bitmap: Bitmap,
        language: String,
        onBoxes: (List<Rect>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val boxes = try {
            findInkBoxes(bitmap)
        } catch (e: Throwable) {
            onError(e)
            return
        }
        onBoxes(boxes)
    }

    private fun findInkBoxes(bitmap: Bitmap): List<Rect> {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val counts = HashMap<Int, Int>()
        for (i in pixels.indices step SAMPLE_STEP) counts.merge(pixels[i], 1, Int::plus)
        val background = counts.maxByOrNull { it.value }?.key ?: return emptyList()
        val isInk = { p: Int ->
            abs(Color.red(p) - Color.red(background)) + abs(Color.green(p) - Color.green(background)) +
                abs(Color.blue(p) - Color.blue(background)) > INK_THRESHOLD
        }

        val boxes = ArrayList<Rect>()
        var y = 0
        while (y < height) {
            if (!rowHasInk(pixels, width, y, isInk)) {
                y++
                continue
            }
            val top = y
            while (y < height && rowHasInk(pixels, width, y, isInk)) y++
            val bottom = y
            // Words of one line stay in one box; a gap wider than the line's height splits it.
            val maxGap = bottom - top
            var left = -1
            var right = -1
            for (x in 0 until width) {
                if ((top until bottom).none { isInk(pixels[it * width + x]) }) continue
                if (left >= 0 && x - right > maxGap) {
                    boxes.add(Rect(left, top, right, bottom))
                    left = -1
                }
                if (left < 0) left = x
                right = x + 1
            }
            if (left >= 0) boxes.add(Rect(left, top, right, bottom))
        }
        return boxes
    }

    private fun rowHasInk(pixels: IntArray, width: Int, y: Int, isInk: (Int) -> Boolean): Boolean {
        val start = y * width
        for (x in start until start + width) if (isInk(pixels[x])) return true
        return false
    }

    companion object {
        private const val SAMPLE_STEP = 7
        private const val INK_THRESHOLD = 96
    }
}
