package com.uxcam.screenshot.capture

import android.os.SystemClock

/**
 * Scroll offsets of the scrollable views at one moment, keyed by root index, then by view id.
 */
data class ScrollSnapshot(
    val positions: Map<Int, Map<Int, ScrollPosition>>,
    val capturedAtMs: Long = SystemClock.uptimeMillis()
)
