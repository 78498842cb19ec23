/*
 * Holds one occluded view's id, class, source, and its window and screen rects.
 */
package com.uxcam.screenshot.capture

import android.graphics.RectF

import com.uxcam.screenshot.viewocclusion.Source

data class OcclusionRectSnapshot(
    val viewId: Int,
    val windowRect: RectF,
    val screenRect: RectF,
    val source: Source,
    val viewClassName: String,
)
