package com.uxcam.screenshot.repository

import android.view.View
import java.lang.ref.WeakReference

/**
 * A Compose element to hide: its bounds (x, y, right, bottom) relative to the parent offset
 * (parentX, parentY), and the view that hosts it.
 */
data class ComposeOcclusionEntry(
    val view: WeakReference<View>,
    val x: Float,
    val y: Float,
    val right: Float,
    val bottom: Float,
    val parentX: Float = 0f,
    val parentY: Float = 0f
)
