package com.uxcam.screenshot.capture

import android.graphics.RectF

/**
 * Timestamped snapshot of rects together with the scroll offsets at that time.
 */
data class TimedRectSample(
    val rects: List<RectF>,
    val scrollX: Int,
    val scrollY: Int,
    val timestampMs: Long,
)
