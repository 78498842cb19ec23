package com.uxcam.screenshot.capture

/**
 * Scroll offsets of one scrollable view.
 */
data class ScrollPosition(
    val scrollX: Int,
    val scrollY: Int
)
