package com.uxcam.screenshot.viewocclusion

import android.view.View

/**
 * One occluded view of a root, with where it came from and whether it blocks gestures.
 */
data class RegistryEntry(
    val view: View,
    val source: Source,
    val blockGestures: Boolean
)
