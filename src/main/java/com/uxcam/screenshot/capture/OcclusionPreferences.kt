package com.uxcam.screenshot.capture

import android.graphics.Rect
import com.uxcam.screenshot.occlusion.FullScreenOcclusion
import com.uxcam.screenshot.occlusion.ViewLevelOcclusion

/**
 * Occlusion resolved for one screen: its rule-based full-screen and view-level occlusion and the
 * rects marked by hand.
 */
data class OcclusionPreferences(
    val screenName: String? = null,
    val fullScreenOcclusion: FullScreenOcclusion? = null,
    val viewLevelOcclusion: ViewLevelOcclusion? = null,
    val rectsToHide: List<Rect?> = emptyList()
)
